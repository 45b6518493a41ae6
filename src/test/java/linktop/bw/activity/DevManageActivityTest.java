/*
 * Tests the watch settings screen, opened from the main screen's side menu once the main screen
 * has loaded watch PID. Each setting is sent one of two ways. A watch with a long connection gets
 * a command recorded by CssServer, and otherwise an SMS goes to the watch's SIM. In the SMS case
 * the test plays the phone's sent and delivered reports back as ordered broadcasts. The helpers
 * item and confirm open the bottom menu or confirm dialog a row shows and click into it, waiting
 * on later UI through until. Other tests cover which rows show for a followed watch, switching
 * watches with the arrow, sleep times, ring tones and switches stored through SPUtils.
 */
package linktop.bw.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.kidproject.R;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cssserver.CssServer;
import support.AppTest;
import utils.common.DevListUtil;
import utils.common.SPUtils;
import utils.objects.Device;
import utils.viewholders.SelectRingsViewHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 34-40: the watch settings screen, opened from the side menu of the main screen. */
public class DevManageActivityTest extends AppTest {
    /**
     * ME is the signed-in account and SIM is the watch's number, which every SMS command should go
     * to.
     */
    static final String PID = "c7000001", ME = "13800000001", SIM = "13900000009";
    /**
     * Set by open, so tests can reach the main screen that started the settings.
     */
    MainActivity main;

    @Before
    public void boundWatch() throws Exception {
        // Every test starts with ME signed in and named as a member of watch PID.
        signedIn(ME, "secret1");
        CssServer.addWatch(PID, "ak1", SIM);
        CssServer.addMember(PID, ME, "爸爸");
    }

    /** The main screen loads the watch; its side menu's settings entry opens the screen. */
    DevManageActivity open() throws Exception {
        main = mainWithWatch();
        main.findViewById(R.id.bottomMenu_B).performClick();
        // The settings screen is built from the very intent the side menu started, keeping any
        // extras it carries.
        return Robolectric.buildActivity(DevManageActivity.class, nextStarted(main)).setup().get();
    }

    /** The main screen once it has loaded the watch PID (its document and profile). */
    static MainActivity mainWithWatch() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // All three must hold: PID is current, its document is in the device map and its profile
        // is loaded, since the settings screen reads them.
        until(() -> PID.equals(BearApplication.deviceId) && DevListUtil.getInstance().deviceMap.get(PID) != null
                && BearApplication.getInstance().getProfile(PID) != null);
        return m;
    }

    /** Clicks the row and waits for the bottom window: its item 1 or 2. */
    View item(Activity a, int row, int item) throws Exception {
        // The previous window is kept so the wait below cannot mistake it for the new one.
        PopupWindow old = shadowOf(app).getLatestPopupWindow();
        a.findViewById(row).performClick();
        until(() -> shadowOf(app).getLatestPopupWindow() != old && shadowOf(app).getLatestPopupWindow().isShowing());
        // An item of 1 picks tv_item_1; any other value picks tv_item_2.
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item == 1 ? R.id.tv_item_1 : R.id.tv_item_2);
    }

    static void toast(String text) throws Exception {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Clicks the row (or item), waits for the confirm dialog it opens and clicks its OK. The dialog is looked for
     * among those shown since the click, not taken as the latest: the main screen's first-start guide may open
     * just after it.
     */
    static void confirm(View clicked) throws Exception {
        // Counts the dialogs shown before the click so that only those shown afterwards are
        // searched.
        int n = ShadowDialog.getShownDialogs().size();
        // A one-element array lets the lambda store the dialog it finds.
        Dialog[] d = new Dialog[1];
        clicked.performClick();
        until(() -> {
            for (Dialog x : ShadowDialog.getShownDialogs().subList(n, ShadowDialog.getShownDialogs().size())) {
                // Only a showing dialog with a btn_pos button counts; if several qualify, the last
                // one in the list wins.
                if (x.isShowing() && x.findViewById(R.id.btn_pos) != null) d[0] = x;
            }
            return d[0] != null;
        });
        d[0].findViewById(R.id.btn_pos).performClick();
    }

    /** The phone reports an SMS sent (or delivered) as it does: the result intent with RESULT_OK. */
    void smsResult(PendingIntent pi) {
        // The saved intent is sent as an ordered broadcast starting from RESULT_OK, as the system
        // does for an SMS that went out.
        app.sendOrderedBroadcast(shadowOf(pi).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void timeFormatOverTheServer() throws Exception {
        // With a long connection the change goes over the server as a command starting
        // time_format:12, and the watch's document is updated as well.
        CssServer.setLongConn(PID, true);
        DevManageActivity a = open();
        item(a, R.id.dev_time_layout, 2).performClick();
        toast("时间格式设置成功");
        assertEquals("12小时", text(a, R.id.dev_manage_time));
        assertTrue(CssServer.commands(PID).get(0).startsWith("time_format:12:"));
        until(() -> CssServer.doc(PID) != null && CssServer.doc(PID).contains("\"timeFormat\":\"12\""));
    }

    @Test
    public void timeFormatBySmsWithoutConnection() throws Exception {
        DevManageActivity a = open();
        // Without a long connection the change needs confirming and goes out as an SMS reading
        // TIME_FORMAT:12 to the watch's SIM.
        confirm(item(a, R.id.dev_time_layout, 2));
        ShadowSmsManager.TextSmsParams p = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(SIM, p.getDestinationAddress());
        assertEquals("TIME_FORMAT:12", p.getText());
        // The sent report alone updates the label and the document; the delivery report only adds
        // the final success toast.
        smsResult(p.getSentIntent());
        toast("指令发送成功");
        assertEquals("12小时", text(a, R.id.dev_manage_time));
        until(() -> CssServer.doc(PID) != null && CssServer.doc(PID).contains("\"timeFormat\":\"12\""));
        smsResult(p.getDeliveryIntent());
        toast("时间格式设置成功");
        // No command reaches the server on this path.
        assertTrue(CssServer.commands(PID).isEmpty());
    }

    /** Job 34: the 12 h SMS's delivery report never comes; a volume SMS sent next leaves the time format alone. */
    @Test
    public void volumeSmsAfterA12hSettingKeepsIt() throws Exception {
        CssServer.setSmsOnly(PID, true);
        CssServer.setDoc(PID, "{\"timeFormat\":\"12\"}"); // so a list reload in between brings 12 too
        DevManageActivity a = open();
        confirm(item(a, R.id.dev_time_layout, 2));
        // Only the sent report comes back, as the delivery report for the 12-hour setting is never
        // played.
        smsResult(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent());
        toast("指令发送成功");
        item(a, R.id.dev_change_volume, 1).performClick();
        ShadowSmsManager.TextSmsParams p = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("Volume:Add", p.getText());
        // The reset matters because the next toast has the same text as the last one, and without
        // it the wait would pass at once.
        ShadowToast.reset();
        smsResult(p.getSentIntent());
        toast("指令发送成功");
        // The sent report for the volume SMS leaves the label at 12 hours, and a new screen reads
        // 12 hours too.
        assertEquals("12小时", text(a, R.id.dev_manage_time));
        assertEquals("12小时", text(Robolectric.buildActivity(DevManageActivity.class).setup().get(), R.id.dev_manage_time));
    }

    @Test
    public void commandsWithoutMoneyShowTheMessage() throws Exception {
        CssServer.setLongConn(PID, true);
        CssServer.setSmsOnly(PID, true);
        // A balance of 0 blocks each kind of command before anything is sent.
        CssServer.setMoney(PID, 0);
        DevManageActivity a = open();
        String noMoney = a.getString(R.string.nomoney);
        item(a, R.id.dev_time_layout, 1).performClick();
        toast(noMoney);
        // Reset between steps, because each refusal shows the same text and the next wait must see
        // a new toast.
        ShadowToast.reset();
        item(a, R.id.dev_change_volume, 1).performClick();
        toast(noMoney);
        ShadowToast.reset();
        confirm(a.findViewById(R.id.dev_manage_shutdown));
        toast(noMoney);
        assertTrue(CssServer.commands(PID).isEmpty());
    }

    @Test
    public void volumeUpOverTheServerAndDownBySms() throws Exception {
        CssServer.setLongConn(PID, true);
        CssServer.setSmsOnly(PID, true);
        DevManageActivity a = open();
        // Item 1 raises the volume and item 2 lowers it. With the long connection on, the raise
        // goes to the server as volume:Add.
        item(a, R.id.dev_change_volume, 1).performClick();
        toast("命令下发成功");
        assertTrue(CssServer.commands(PID).get(0).startsWith("volume:Add:"));
        // Once the long connection is off, the lower is sent by SMS as Volume:Reduce, and the
        // server's command count stays at 1.
        CssServer.setLongConn(PID, false);
        item(a, R.id.dev_change_volume, 2).performClick();
        toast("指令发送中...");
        ShadowSmsManager.TextSmsParams p = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("Volume:Reduce", p.getText());
        assertEquals(1, CssServer.commands(PID).size());
    }

    @Test
    public void serverDownFallsBackToSmsOnlyForAnSmsWatch() throws Exception {
        CssServer.setSmsOnly(PID, true);
        DevManageActivity a = open();
        // The server is stopped after the screen has loaded; for an SMS watch the volume SMS is
        // still sent after the network error.
        CssServer.stop();
        item(a, R.id.dev_change_volume, 1).performClick();
        assertTrue(ShadowToast.showedToast(a.getString(R.string.netError1)));
        assertEquals("Volume:Add", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void serverDownFailsForAWatchOnTheServer() throws Exception {
        DevManageActivity a = open();
        CssServer.stop();
        // With no server and no SMS path, the change fails and the label keeps the 24-hour text.
        item(a, R.id.dev_time_layout, 2).performClick();
        toast("时间格式设置失败");
        assertTrue(ShadowToast.showedToast(a.getString(R.string.netError1)));
        assertEquals(a.getString(R.string.time_24), text(a, R.id.dev_manage_time));
    }

    @Test
    public void shutdownOverTheServerThenBySms() throws Exception {
        CssServer.setLongConn(PID, true);
        DevManageActivity a = open();
        // With the long connection on, the volume row is hidden for this watch.
        assertEquals(View.GONE, a.findViewById(R.id.dev_change_volume).getVisibility());
        confirm(a.findViewById(R.id.dev_manage_shutdown));
        toast("命令下发成功");
        assertTrue(CssServer.commands(PID).get(0).startsWith("power_off:"));
        // the watch is off: no long connection now, so the next shutdown goes by SMS
        confirm(a.findViewById(R.id.dev_manage_shutdown));
        ShadowSmsManager.TextSmsParams p = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The shutdown SMS reads POWER_OFF:NOW and ends with its own success toast after the
        // delivery report.
        assertEquals("POWER_OFF:NOW", p.getText());
        smsResult(p.getSentIntent());
        toast("指令发送成功");
        smsResult(p.getDeliveryIntent());
        toast("手表关机成功");
    }

    @Test
    public void shutdownReachesTheWatchShown() throws Exception {
        // A second watch with its own SIM, both watches long-connected. After the arrow the
        // command must reach only the second watch.
        CssServer.addWatch("c7000002", "ak2", "13900000008");
        CssServer.addMember("c7000002", ME, "爸爸");
        CssServer.setLongConn(PID, true);
        CssServer.setLongConn("c7000002", true);
        DevManageActivity a = open();
        // The arrow needs the second watch's details loaded, so the test waits for them first.
        until(() -> DevListUtil.getInstance().deviceMap.get("c7000002") != null);
        a.findViewById(R.id.dev_manage_right).performClick();
        confirm(a.findViewById(R.id.dev_manage_shutdown));
        toast("命令下发成功");
        assertTrue(CssServer.commands("c7000002").get(0).startsWith("power_off:"));
        assertTrue(CssServer.commands(PID).isEmpty());
        CssServer.setLongConn("c7000002", false); // by SMS: to the shown watch's SIM
        confirm(a.findViewById(R.id.dev_manage_shutdown));
        assertEquals("13900000008", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    /** Issue 28 (30): an arrow to a watch whose details are not loaded yet leaves the screen and its commands on the watch shown. */
    @Test
    public void anArrowToAWatchNotLoadedYetStaysOnTheWatchShown() throws Exception {
        CssServer.addWatch("c7000002", "ak2", "13900000008");
        CssServer.addMember("c7000002", ME, "爸爸");
        CssServer.setLongConn(PID, true);
        DevManageActivity a = open();
        until(() -> DevListUtil.getInstance().deviceMap.get("c7000002") != null);
        Device second = DevListUtil.getInstance().deviceMap.remove("c7000002"); // as before its details arrive
        a.findViewById(R.id.dev_manage_right).performClick();
        // An arrow to a watch without details shows a loading toast and leaves the current watch
        // as it is.
        toast("正在努力搬运数据中...");
        confirm(a.findViewById(R.id.dev_manage_shutdown));
        toast("命令下发成功");
        assertTrue(CssServer.commands(PID).get(0).startsWith("power_off:"));
        // With the details back in the map, the same arrow switches watches.
        DevListUtil.getInstance().deviceMap.put("c7000002", second);
        a.findViewById(R.id.dev_manage_right).performClick();
        assertEquals("c7000002", BearApplication.deviceId);
    }

    /** Issue 28 (35): an unbind refused at once leaves no progress dialog up when its 2 s have passed. */
    @Test
    public void aQuickUnbindFailureLeavesNoProgressDialog() throws Exception {
        DevManageActivity a = open();
        CssServer.stop();
        confirm(a.findViewById(R.id.dev_manage_unbind));
        // Bounded by 15 s of real time in case the failure toast never comes.
        long end = System.currentTimeMillis() + 15000;
        // idle runs the main looper without moving its clock, so the reply is handled before the 2
        // s the dialog is held.
        while (!"解绑失败".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();   // the reply, while the clock stays before 2 s
            Thread.sleep(20);
        }
        assertEquals("解绑失败", ShadowToast.getTextOfLatestToast());
        // Moving the clock 3 s lets the 2 s delay run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Only a progress dialog built on this screen that is still showing would fail the check.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && ((ContextWrapper) d.getContext()).getBaseContext() == a && d.isShowing());
    }

    @Test
    public void aFollowedWatchHasNoShutdownOrSleepRows() throws Exception {
        CssServer.addWatch("c7000002", "ak2", "13900000008");
        // Another member is added first, so ME follows this watch rather than owning it.
        CssServer.addMember("c7000002", "13800000002", "妈妈");
        CssServer.addMember("c7000002", ME, "爸爸");
        DevManageActivity a = open();
        until(() -> DevListUtil.getInstance().deviceMap.get("c7000002") != null);
        // The owned watch shows the shutdown row and the followed one hides it, along with the
        // sleep row.
        assertEquals(View.VISIBLE, a.findViewById(R.id.dev_manage_shutdown).getVisibility());
        a.findViewById(R.id.dev_manage_right).performClick();
        assertEquals("c7000002", BearApplication.deviceId);
        assertEquals(View.GONE, a.findViewById(R.id.dev_manage_shutdown).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.dev_manage_sleeping).getVisibility());
        assertEquals("解除关注", text(a, R.id.dev_manage_unbind));
    }

    @Test
    public void sleepTimeIsSetAndShown() throws Exception {
        // The stored sleep time begins with 1, which the screen shows as never sleeping and as the
        // never radio button.
        CssServer.setDoc(PID, "{\"devName\":\"小明\",\"sleepTime\":\"1-23:00-次日-07:30-0\"}");
        DevManageActivity a = open();
        assertEquals("从不休眠", text(a, R.id.tv_sleeping_mode));
        a.findViewById(R.id.dev_manage_sleeping).performClick();
        SleepingModeActivity s = Robolectric.buildActivity(SleepingModeActivity.class, nextStarted(a)).setup().get();
        assertEquals(R.id.sb_rb_never, ((RadioGroup) s.findViewById(R.id.sb_rg_mode)).getCheckedRadioButtonId());
        assertEquals("开始休眠：23:00", text(s, R.id.sb_tv_in));
        s.findViewById(R.id.sb_rb_custom).performClick();
        // Choosing custom with 21:30 to 07:00 is stored as 2-21:30-次日-07:00- followed by a final
        // part. The label shows 21:30-次日07:00, and devName in the document is kept.
        setTime(s, R.id.sb_tv_in, 21, 30);
        setTime(s, R.id.sb_tv_out, 7, 0);
        s.findViewById(R.id.shell_tb_right).performClick();
        toast("休眠模式设置成功");
        assertTrue(s.isFinishing());
        until(() -> "21:30-次日07:00".equals(text(a, R.id.tv_sleeping_mode)));
        assertTrue(CssServer.doc(PID).contains("\"sleepTime\":\"2-21:30-次日-07:00-"));
        assertTrue(CssServer.doc(PID).contains("小明"));
    }

    /**
     * Takes the latest dialog as the time picker the click opened and fails with a
     * ClassCastException if it is not one.
     */
    static void setTime(Activity a, int id, int h, int m) throws Exception {
        a.findViewById(id).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(h, m);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void norSModeIsSetAndSynced() throws Exception {
        CssServer.setDoc(PID, "{\"devName\":\"小明\"}");
        DevManageActivity a = open();
        // Item 2 sends mode:0 and the document then holds cmd_mode 1 without losing devName.
        item(a, R.id.dev_manage_mors, 2).performClick();
        until(() -> ShadowToast.showedToast("省电模式设置成功")); // the sync's toast may follow at once
        assertEquals(a.getString(R.string.nors_s), text(a, R.id.tv_nors_mode));
        assertTrue(CssServer.commands(PID).contains("mode:0"));
        toast("数据同步成功");
        assertTrue(CssServer.doc(PID).contains("小明"));
        assertTrue(CssServer.doc(PID).contains("\"cmd_mode\":\"1\""));
        // Once the watch is marked as not supporting the mode, the first item only shows
        // nors_nono.
        CssServer.setNorSSupported(PID, false);
        item(a, R.id.dev_manage_mors, 1).performClick();
        toast(a.getString(R.string.nors_nono));
    }

    /** The system's notification tones, as the media provider lists them. */
    public static class Tones extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Returns one row only for a URI containing internal, giving 7 in the _id column and Bell
         * in every other column; any other URI gets an empty cursor with the asked-for columns.
         */
        public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(cols);
            if (uri.toString().contains("internal")) {
                Object[] row = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) row[i] = "_id".equals(cols[i]) ? (Object) 7 : "Bell";
                c.addRow(row);
            }
            return c;
        }
        /**
         * The provider is only read, so the writing methods do nothing.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void ringToneIsPicked() throws Exception {
        // Serves queries to the media authority, so the tone list reads the row above.
        Robolectric.setupContentProvider(Tones.class, "media");
        DevManageActivity a = open();
        a.findViewById(R.id.item_voice).performClick();
        Intent started = nextStarted(a);
        SelectRingsActivity r = Robolectric.buildActivity(SelectRingsActivity.class, started).setup().get();
        RecyclerView rv = (RecyclerView) r.findViewById(R.id.recyclerView);
        // Clicks the row at position 1, then waits until that row shows its selected mark.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        until(() -> rv.findViewHolderForAdapterPosition(1) != null
                && ((SelectRingsViewHolder) rv.findViewHolderForAdapterPosition(1)).ivSelector.getDrawable() != null);
        r.findViewById(R.id.shell_tb_right).performClick();
        assertTrue(r.isFinishing());
        // The result of the tone screen is passed to the settings screen by hand, through
        // receiveResult with the original intent.
        shadowOf(a).receiveResult(started, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
        assertEquals("Bell", text(a, R.id.tv_ring_name));
        // A new settings screen still shows Bell, so the choice is saved.
        DevManageActivity again = Robolectric.buildActivity(DevManageActivity.class).setup().get();
        assertEquals("Bell", text(again, R.id.tv_ring_name));
    }

    @Test
    public void switchesKeepTheirState() throws Exception {
        DevManageActivity a = open();
        // Each switch flips at a click: the track switch shows a toast saying the track is turned
        // off, and the voice switch takes the click listener off the ring row.
        a.findViewById(R.id.dev_manage_line).performClick();
        assertEquals(a.getString(R.string.close_trajectory), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.dev_manage_voice).performClick();
        assertFalse(a.findViewById(R.id.item_voice).hasOnClickListeners());
        a.findViewById(R.id.dev_manage_vibrate).performClick();
        // The vibrate setting is stored for the account's user name, the phone plus
        // @accounts.example.
        assertFalse(SPUtils.getSysSetting(app, ME + "@accounts.example", "vibrate"));
        a.finish();
        // A new screen keeps the voice off and the track closed, so a click now opens it again.
        DevManageActivity again = Robolectric.buildActivity(DevManageActivity.class).setup().get();
        assertFalse(again.findViewById(R.id.item_voice).hasOnClickListeners());
        again.findViewById(R.id.dev_manage_line).performClick();
        assertEquals(a.getString(R.string.open_trajectory), ShadowToast.getTextOfLatestToast());
    }
}
