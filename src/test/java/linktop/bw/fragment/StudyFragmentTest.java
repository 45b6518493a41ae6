/*
 * Tests the study tab of MainActivity: words listed from the server, their picture and sound files
 * saved on the device, and the push button's two-click flow that sends a chosen range of words to
 * the watch as a command. The @Before method signs in, binds the watch and marks its long
 * connection up on the server, so each test starts with a watch to push to. openStudy waits until
 * BearApplication.deviceId is that watch before switching tabs. Results are read from toasts, the
 * ListView's adapter and the commands the server recorded for the watch.
 */
package linktop.bw.fragment;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.example.kidproject.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import cssserver.CssServer;
import linktop.bw.activity.BearApplication;
import linktop.bw.activity.MainActivity;
import support.AppTest;
import utils.common.Config;

import static linktop.bw.fragment.InteractiveFragmentTest.PID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 42: words pushed to the watch from the study tab, their pictures and sounds downloaded. */
public class StudyFragmentTest extends AppTest {
    /**
     * Set by openStudy and read by the helpers below; serverDownLeavesTheTabEmpty sets only main.
     */
    MainActivity main;
    ListView words;

    @Before
    public void bound() throws Exception {
        signedIn(InteractiveFragmentTest.PHONE, "secret1");
        InteractiveFragmentTest.bind(app);
        // Push needs the watch's long connection; noMoneyOrNoConnectionShowTheirMessages turns it
        // off to reach the failure toast.
        CssServer.setLongConn(PID, true);
    }

    private void openStudy() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(new Callable<Boolean>() {
            public Boolean call() { return PID.equals(BearApplication.deviceId); }
        });
        main.findViewById(R.id.tab3).performClick();
        words = (ListView) main.findViewById(R.id.sb_lv_words);
    }

    /**
     * Adapter items are string arrays; downloaded reads index 5 as the picture's file name and
     * index 7 as the sound's.
     */
    private String[] word(int position) {
        return (String[]) words.getAdapter().getItem(position);
    }

    /** Each listed word's picture and sound saved as the server keeps them. */
    private boolean downloaded() throws Exception {
        // Each file must exist and match the server's bytes exactly; any miss returns false, so
        // until keeps polling while downloads are still running. An empty list returns true, which
        // is why callers also check the count.
        for (int i = 0; i < words.getAdapter().getCount(); i++)
            for (File f : new File[]{new File(Config.WORDS_IMAGE_PATH + word(i)[5]), new File(Config.WORDS_SOUND_PATH + word(i)[7])})
                if (!f.exists() || !Arrays.equals(CssServer.fileNamed(f.getName()), Files.readAllBytes(f.toPath()))) return false;
        return true;
    }

    private void pick(int position) {
        // A fresh row view is built for the click, and the position doubles as the item id.
        words.performItemClick(words.getAdapter().getView(position, null, words), position, position);
    }

    private void toast(final String text) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() { return text.equals(ShadowToast.getTextOfLatestToast()); }
        });
    }

    @Test
    public void pushARangeOfTheServersWordsAndTheirFilesAreDownloaded() throws Exception {
        openStudy();
        // More than two words are needed because pick(2) is used below, and downloaded alone is
        // already true for an empty list.
        until(() -> words.getAdapter().getCount() > 2 && downloaded());

        Button push = (Button) main.findViewById(R.id.sb_btn_push);
        // The first click only enters edit mode and relabels the button; a second click with no
        // word picked only shows the prompt toast.
        push.performClick(); // edit mode
        assertEquals("推送到手表", push.getText().toString());
        push.performClick();
        toast("请点选起止词汇");
        pick(0);
        pick(2);
        push.performClick();
        toast("词汇已推送到手表");
        // Picking positions 0 and 2 is sent as 1-3, so the range in the command counts from 1 and
        // includes both ends.
        assertTrue(CssServer.commands(PID).get(0).startsWith("voc_study:1-3:"));
    }

    @Test
    public void noMoneyOrNoConnectionShowTheirMessages() throws Exception {
        openStudy();
        until(() -> words.getAdapter().getCount() > 0);
        Button push = (Button) main.findViewById(R.id.sb_btn_push);
        push.performClick();
        pick(0);
        // Money is checked before the connection: at 0 the no-money toast shows, and with 10
        // restored the connection being down gives the failure toast, and neither attempt leaves a
        // command on the server.
        CssServer.setMoney(PID, 0);
        push.performClick();
        toast(main.getString(R.string.nomoney));
        CssServer.setMoney(PID, 10);
        CssServer.setLongConn(PID, false);
        push.performClick();
        toast("词汇推送失败");
        assertTrue(CssServer.commands(PID).isEmpty());
    }

    @Test
    public void serverDownLeavesTheTabEmpty() throws Exception {
        CssServer.stop();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab3).performClick();
        final boolean[] fetched = {false};
        // SERIAL_EXECUTOR runs its tasks one at a time in submission order, so this marker runs
        // only after the fetch the tab queued earlier; idling the main looper then delivers that
        // fetch's result to the view.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> fetched[0] = true); // after the tab's own fetch
        until(() -> fetched[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sb_tv_empty).getVisibility());
        assertEquals(0, ((ListView) main.findViewById(R.id.sb_lv_words)).getAdapter().getCount());
    }
}
