/*
 * Exercises the chat with watch PID on the interactive tab of the main screen, against the fake
 * server CssServer and the local timeline rows read by rows(). Before each test bound() signs in
 * and makes the account follow PID; a test then seeds server or database content, opens the screen
 * with openChat() and drives it with clicks, text, touch events and long-press menus. Rows of the
 * list are reached with row(), which measures and lays out the list so a position has a holder,
 * and waitRows waits on the adapter count. Checks cover what the server received through
 * chatTexts, the stored beans and how each row is drawn.
 */
package linktop.bw.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.kidproject.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import cssserver.CssServer;
import linktop.bw.activity.BearApplication;
import linktop.bw.activity.MainActivity;
import linktop.bw.activity.VoiceToWordsActivity;
import linktop.bw.adapters.InteractiveAdapter;
import support.AppTest;
import utils.common.AudioUtils;
import utils.common.Config;
import utils.db.TimeLineDBManager;
import utils.nets.HttpUtils;
import utils.objects.TimeLineBean;
import utils.viewholders.InteractiveViewHolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 27-30, 33: the chat with the watch on the interactive tab of the main screen. */
public class InteractiveFragmentTest extends AppTest {
    /**
     * PID is the watch of the chat, PHONE the account that follows it.
     */
    public static final String PID = "c1001", PHONE = "13800000001";
    MainActivity main;
    /**
     * The chat's RecyclerView, set by openChat().
     */
    RecyclerView list;

    /** The signed-in account becomes the binder of the watch PID, as adding the watch leaves it. */
    public static void bind(android.app.Application app) throws Exception {
        // Public and static, so it can be called with any Application once an account is signed
        // in.
        followed(app, PID, "k1", "13900000001");
    }

    @org.junit.Before
    public void bound() throws Exception {
        signedIn(PHONE, "secret1");
        bind(app);
    }

    /** The main screen up, the interactive tab clicked. */
    private void openChat() throws Exception {
        // The tab is clicked only after BearApplication.deviceId has become PID, so the chat opens
        // for that watch.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(new Callable<Boolean>() {
            public Boolean call() { return PID.equals(BearApplication.deviceId); }
        });
        main.findViewById(R.id.tab1).performClick();
        list = (RecyclerView) main.findViewById(R.id.sb_rv_chat);
    }

    private void waitRows(final int n) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() { return list.getAdapter().getItemCount() == n; }
        });
    }

    /**
     * Each attempt measures the list at 480 by 4000 pixels and lays it out, since RecyclerView
     * makes holders only for laid-out positions; the tall height lets several rows be laid out at
     * once.
     */
    private InteractiveViewHolder row(final int i) throws Exception {
        final InteractiveViewHolder[] h = new InteractiveViewHolder[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 4000);
                h[0] = (InteractiveViewHolder) list.findViewHolderForAdapterPosition(i);
                return h[0] != null;
            }
        });
        return h[0];
    }

    /**
     * Read straight from the database, so it shows stored state whatever the list draws.
     */
    private List<TimeLineBean> rows() {
        return TimeLineDBManager.getInstance(app).query(PID);
    }

    private void send(String text) {
        ((EditText) main.findViewById(R.id.sb_et_msg)).setText(text);
        main.findViewById(R.id.sb_btn_send).performClick();
    }

    /**
     * Walks the whole view tree and clicks every TextView whose text equals the given one.
     */
    private static void clickText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) clickText(((ViewGroup) root).getChildAt(i), text);
        }
    }

    /** The item menu a long press on a chat row opens, and a click on one of its entries. */
    private void longPressThenMenu(int position, String entry) throws Exception {
        // A long click on the message area opens the menu as the latest dialog, and the entry is
        // clicked by its text.
        row(position).llMsg.performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        clickText(d.getWindow().getDecorView(), entry);
    }

    @Test
    public void timelineFromTheServerFillsTheList() throws Exception {
        // Two recordings and one text sent by the account are on the server before the chat opens,
        // and the chat lists them in that order.
        CssServer.reportRecording(PID, "hello_record", new byte[]{1, 2, 3}, 3);
        CssServer.reportRecording(PID, "sos_record", new byte[]{4, 5}, 2);
        HttpUtils.newInstance(app).babyInteraction(PID, "hi"); // sent from the account's other phone
        openChat();
        waitRows(3);
        assertEquals(3, rows().size());
        assertEquals("hello_record", rows().get(0).getCmd());
        // The 3 in the label is the length reported with the recording.
        assertEquals("宝贝发来一段语音 3s", row(0).tvMsg.getText().toString());
        // The SOS recording shows its SOS mark and the reload mark, as it is not yet downloaded.
        assertEquals(View.VISIBLE, row(1).tvSos.getVisibility());
        assertEquals(View.VISIBLE, row(1).tvReload.getVisibility());
        assertEquals(InteractiveAdapter.ADMIN_NOMAL, row(2).getItemViewType()); // drawn as one's own
    }

    @Test
    public void sendTextAndEmotionButNotAnEmptyMessage() throws Exception {
        openChat();
        // A text of spaces only is not sent, so later only one row exists.
        send("   ");
        main.findViewById(R.id.sb_btn_emotion).performClick();
        EditText et = (EditText) main.findViewById(R.id.sb_et_msg);
        // The cursor is set at the end, position 5, so the first emotion is added after "hello";
        // the server receives it as "hello_lt:hello[大笑]", cmd and text joined by a colon.
        et.setText("hello");
        et.setSelection(5);
        ((ViewGroup) main.findViewById(R.id.sb_ll_emotion)).getChildAt(0).performClick();
        main.findViewById(R.id.sb_btn_send).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() { return rows().size() == 1 && rows().get(0).getToken() != null; }
        });
        assertEquals("[hello_lt:hello[大笑]]", CssServer.chatTexts(PID).toString());
        // After sending, the input is cleared and the row has no resend button.
        assertEquals("", et.getText().toString());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, row(0).ibResend.getVisibility());
    }

    @Test
    public void noMoneyOrNoServerFailTheMessageWhichIsThenResent() throws Exception {
        openChat();
        // With no money the send fails: the nomoney toast, a failed row with a resend button, and
        // nothing on the server.
        CssServer.setMoney(PID, 0);
        send("hi");
        until(new Callable<Boolean>() {
            public Boolean call() { return main.getString(R.string.nomoney).equals(ShadowToast.getTextOfLatestToast()); }
        });
        assertTrue(rows().get(0).isSendFailer());
        assertEquals(View.VISIBLE, row(0).ibResend.getVisibility());
        assertTrue(CssServer.chatTexts(PID).isEmpty());

        CssServer.setMoney(PID, 10);
        // Once money is back, the resend button sends the same row, which gets a token and loses
        // the failed mark.
        row(0).ibResend.performClick();
        until(new Callable<Boolean>() {
            public Boolean call() { return !rows().get(0).isSendFailer() && rows().get(0).getToken() != null; }
        });
        assertEquals("[hello_lt:hi]", CssServer.chatTexts(PID).toString());
        assertEquals(View.GONE, row(0).ibResend.getVisibility());

        CssServer.stop(); // the server out of reach: status -1
        send("again");
        until(new Callable<Boolean>() {
            public Boolean call() { return main.getString(R.string.netError1).equals(ShadowToast.getTextOfLatestToast()); }
        });
        // The second message is the second row, marked failed with its resend button shown.
        assertTrue(rows().get(1).isSendFailer());
        assertEquals(View.VISIBLE, row(1).ibResend.getVisibility());
    }

    @Test
    public void recordAndSendAVoiceMessage() throws Exception {
        openChat();
        // The permission is granted before the voice button, then the record button is pressed
        // with a down event.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.findViewById(R.id.sb_btn_voice).performClick();
        View record = main.findViewById(R.id.sb_btn_record);
        assertEquals(View.VISIBLE, record.getVisibility());
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The microphone: what the recorder writes to its output file.
        Field f = InteractiveFragment.class.getDeclaredField("mRecorder");
        // The fragment's private mRecorder is read by reflection to get the recorder's output
        // path, and text standing for the voice is written there.
        f.setAccessible(true);
        Object chat = null;
        for (Object o : main.getSupportFragmentManager().getFragments()) if (o instanceof InteractiveFragment) chat = o;
        String out = shadowOf((MediaRecorder) f.get(chat)).getOutputPath();
        byte[] voice = "#!AMR\n voice".getBytes("UTF-8");
        FileOutputStream fo = new FileOutputStream(out);
        fo.write(voice);
        fo.close();
        Thread.sleep(1500); // the button held down for 1.5 s (the screen times it by the wall clock)
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The voice message ends with a row that has a server reference, sent as "voice:" with an
        // empty text.
        until(new Callable<Boolean>() {
            public Boolean call() { return rows().size() == 1 && rows().get(0).getRef() != null; }
        });
        assertEquals("[voice:]", CssServer.chatTexts(PID).toString());
        TimeLineBean sent = rows().get(0);
        assertEquals("voice", sent.getCmd());
        assertFalse(sent.isSendFailer());
        // Downloading by the row's file name and reference returns the same bytes that were
        // written.
        assertArrayEquals(voice, HttpUtils.newInstance(app).download(param(sent)));
        // The length label for the 1.5 s hold has to read one of 2s to 9s.
        assertTrue(row(0).tvMsg.getText().toString().matches("[2-9]s"));
    }

    /**
     * Builds the download request from the watch id and the bean's file name and reference.
     */
    private static com.zendatro.requestParam.DownloadParam param(TimeLineBean b) {
        com.zendatro.requestParam.DownloadParam p = new com.zendatro.requestParam.DownloadParam();
        p.deviId = PID;
        p.fn = b.getFn();
        p.r = b.getRef();
        return p;
    }

    /** A voice message of the watch, polled in, downloaded with a first click, played with the next one. */
    private TimeLineBean downloadedVoice() throws Exception {
        CssServer.reportRecording(PID, "hello_record", new byte[]{7, 7, 7}, 3);
        openChat();
        waitRows(1);
        final TimeLineBean bean = rows().get(0);
        // The recording file under Config.recordPath is missing before the first click, which
        // downloads it; the wait ends when the file exists and the reload mark is gone.
        final File file = new File(Config.recordPath + bean.getFn());
        assertFalse(file.exists());
        row(0).llMsg.performClick();
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception { return file.exists() && row(0).tvReload.getVisibility() == View.GONE; }
        });
        assertArrayEquals(new byte[]{7, 7, 7}, Files.readAllBytes(file.toPath()));
        return bean;
    }

    @Test
    public void playAVoiceMessageDownloadingItFirst() throws Exception {
        TimeLineBean bean = downloadedVoice();
        assertFalse(rows().get(0).isSendFailer());
        // A duration of 3000 ms is registered for the file with the shadow media player, so the
        // second click can start playing it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Config.recordPath + bean.getFn()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        row(0).llMsg.performClick();
        assertTrue(AudioUtils.mediaplayer().isPlaying());
        assertTrue(((InteractiveAdapter) list.getAdapter()).isPlaying());
        assertTrue(rows().get(0).isSendFailer()); // the watch's message is marked read
    }

    /** A recording of the watch kept with no sender (by null: the watch), its file at hand: drawn, then played. */
    @Test
    public void aRecordingWithNoSenderIsDrawnAndPlayed() throws Exception {
        // A row for token 900 is stored directly, with file PID_900.amr, length "1" and the
        // current time in seconds.
        TimeLineBean b = new TimeLineBean();
        b.setCmd("hello_record");
        b.setText("");
        b.setToken("900");
        b.setFn(PID + "_900.amr");
        b.setLen("1");
        b.setTs(System.currentTimeMillis() / 1000);
        TimeLineDBManager.getInstance(app).insert(PID, b);
        File file = new File(Config.recordPath + b.getFn());
        file.getParentFile().mkdirs();
        // A one-byte file and a 1000 ms duration let the click play it without a download.
        Files.write(file.toPath(), new byte[]{1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        openChat();
        waitRows(1);
        // A stored recording with no sender is drawn as the watch's message.
        assertEquals(InteractiveAdapter.FOLLOW_COMMAND, row(0).getItemViewType());
        row(0).llMsg.performClick();
        assertTrue(AudioUtils.mediaplayer().isPlaying());
    }

    @Test
    public void openVoiceToWordsOnAVoiceMessage() throws Exception {
        TimeLineBean bean = downloadedVoice();
        // The long-press menu entry "语音转文字" starts VoiceToWordsActivity with the voice file's
        // name.
        longPressThenMenu(0, "语音转文字");
        Intent i = nextStarted(main);
        assertEquals(VoiceToWordsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(bean.getFn(), i.getStringExtra(InteractiveAdapter.VOICE_FILE_NAME));
        VoiceToWordsActivity v = Robolectric.buildActivity(VoiceToWordsActivity.class, i).setup().get();
        // The new screen shows its progress view once set up.
        assertEquals(View.VISIBLE, v.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void deleteOneMessageThenClearTheChat() throws Exception {
        // Three recordings make three rows; the second one's token is kept to check that it was
        // deleted.
        CssServer.reportRecording(PID, "hello_record", new byte[]{1}, 1);
        CssServer.reportRecording(PID, "sos_record", new byte[]{2}, 1);
        CssServer.reportRecording(PID, "hello_record", new byte[]{3}, 1);
        openChat();
        waitRows(3);
        String second = rows().get(1).getToken();
        // The menu entry "删除" removes the second row, and neither remaining token is the deleted
        // one.
        longPressThenMenu(1, "删除");
        waitRows(2);
        assertEquals(2, rows().size());
        assertFalse(second.equals(rows().get(1).getToken()) || second.equals(rows().get(0).getToken()));

        // The toolbar's right button asks for confirmation and then clears the whole chat.
        main.findViewById(R.id.shell_tb_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        waitRows(0);
        assertTrue(rows().isEmpty());
        // The next polls bring the watch's new message, and not the deleted ones.
        String next = CssServer.reportRecording(PID, "hello_record", new byte[]{4}, 1);
        // A recording made after the clear shows up as the single row.
        waitRows(1);
        assertEquals(next, rows().get(0).getToken());
        assertEquals(1, rows().size());
    }

    /**
     * Waits for exactly n rows, each with a server token.
     */
    private void sentAll(int n) throws Exception {
        until(() -> rows().size() == n && rows().stream().allMatch(b -> b.getToken() != null));
    }

    @Test
    public void twoTextsInOneSecondStayTwoAndSentOnesDeletedOrClearedStayGone() throws Exception {
        openChat();
        long s = System.currentTimeMillis() / 1000;
        until(() -> System.currentTimeMillis() / 1000 > s); // both sent in the next second
        send("one");
        send("two");
        sentAll(2);
        // Both texts were sent within the same second and have equal timestamps, yet they stay two
        // rows with different tokens.
        assertEquals(rows().get(0).getTs(), rows().get(1).getTs());
        assertEquals("one", rows().get(0).getText());
        assertEquals("two", rows().get(1).getText());
        assertFalse(rows().get(0).getToken().equals(rows().get(1).getToken()));
        // The first text is deleted, and the watch's new message joins the remaining one as the
        // second row.
        longPressThenMenu(0, "删除");
        waitRows(1);
        assertEquals("two", rows().get(0).getText());
        // The next poll brings the watch's new message, and not the deleted one.
        String next = CssServer.reportRecording(PID, "hello_record", new byte[]{1}, 1);
        waitRows(2);
        assertEquals(next, rows().get(1).getToken());
        assertEquals(2, rows().size());

        // A third text is sent, then the chat is cleared; afterwards only the next recording from
        // the watch appears.
        send("three");
        sentAll(3);
        main.findViewById(R.id.shell_tb_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        waitRows(0);
        next = CssServer.reportRecording(PID, "hello_record", new byte[]{2}, 1);
        waitRows(1);
        assertEquals(next, rows().get(0).getToken());
        assertEquals(1, rows().size());
    }
}
