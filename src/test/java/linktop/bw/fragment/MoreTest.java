/*
 * Drives the More tab of the main screen and the guest screen under Robolectric, against the
 * in-process CssServer. moreTab signs in, registers a watch the account belongs to, builds
 * MainActivity, waits until the app takes that watch as its current device, and only then switches
 * to the More tab. click scrolls the recycler list to a row, taps it and returns the Intent that
 * tap started, which page turns into a live MoreSetActivity. The tests check each row's target
 * first, then the pages opened from those Intents, including the about page's result being fed
 * back into the main screen.
 */
package linktop.bw.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;


import com.example.kidproject.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cssserver.CssServer;
import linktop.bw.activity.MainActivity;
import linktop.bw.activity.MoreSetActivity;
import linktop.bw.activity.NotLoginActivity;
import linktop.bw.activity.PackActivity;
import linktop.bw.activity.SMSLoginActivity;
import linktop.bw.activity.SubSquarePageActivity;
import support.AppTest;
import utils.common.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 50: the More tab's entries, the MoreSetActivity pages they open, and the guest's square and More tabs. */
public class MoreTest extends AppTest {


    /**
     * Scrolling first matters because findViewHolderForAdapterPosition returns null for a row that
     * is not laid out. getNextStartedActivity pops the recorded Intent, so each call sees only
     * what this tap started, or null if it started nothing.
     */
    private static Intent click(Activity a, int row) throws Exception {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recyclerView);
        list.scrollToPosition(row);
        // Lets the scroll's layout pass run before the view holder is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Runs whatever the click handler posted to the main looper before the started Intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * The order matters: the tab is tapped only after deviceId is c5001, so the More tab opens
     * with the watch already in place.
     */
    private MainActivity moreTab() throws Exception {
        signedIn("13800000001", "secret1");
        CssServer.addWatch("c5001", "k1", "13900000001");
        CssServer.member("c5001", "13800000001", true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> "c5001".equals(linktop.bw.activity.BearApplication.deviceId));
        a.findViewById(R.id.tab4).performClick();
        // The tab switch is polled rather than assumed, since it may complete after the click
        // returns.
        until(() -> a.currentTab == MainActivity.TAB_MORE);
        return a;
    }

    /**
     * setup drives create, start and resume, so the page reads the Intent's extras before it is
     * returned.
     */
    private static MoreSetActivity page(Intent i) {
        return Robolectric.buildActivity(MoreSetActivity.class, i).setup().get();
    }

    @Test
    public void eachEntryOpensWhatItNames() throws Exception {
        MainActivity a = moreTab();
        // Each of these rows opens MoreSetActivity with its own row index as the "extra" int; the
        // -1 default makes a missing extra fail the assertion. Row 3 opens a dialog and rows 6 and
        // 7 open web pages, so they are checked separately.
        for (int row : new int[] { 0, 1, 2, 4, 5 }) {
            Intent i = click(a, row);
            assertEquals(MoreSetActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(row, i.getIntExtra("extra", -1));
        }
        assertEquals("http://ass.vendor.example:7777/wechat", click(a, 6).getStringExtra("pageUrl"));
        Intent faq = click(a, 7);
        assertEquals(SubSquarePageActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals("http://qzly.vendor.example/api/help/", faq.getStringExtra("pageUrl"));

        // With checking on, starting an activity that nothing resolves throws, so launching the
        // absent app fails and the app offers its download instead. Checking is turned off again
        // so the download's ACTION_VIEW Intent is recorded rather than thrown.
        shadowOf(app).checkActivities(true); // the AR app is not installed: its download is offered
        click(a, 3);
        shadowOf(app).checkActivities(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        Intent dl = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dl.getAction());
        assertEquals("http://www.vendor.example/appDownload/fairyland.apk", dl.getDataString());
    }

    @Test
    public void morePagesMessagesTopUpAboutAndFeedback() throws Exception {
        MainActivity main = moreTab();
        // The MoreFragment constants double as row positions. This page forwards to a web page and
        // finishes itself at once.
        MoreSetActivity m = page(click(main, MoreFragment.EXTRA_PAGER));
        assertEquals(Config.WEB_URL_PAGE, shadowOf(m).getNextStartedActivity().getStringExtra("pageUrl"));
        assertTrue(m.isFinishing());
        m = page(click(main, MoreFragment.EXTRA_BUYFAST));
        assertEquals(PackActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

        // about: "replay the guide" returns 654, the main screen goes to the track tab and shows the guide
        Intent about = click(main, MoreFragment.EXTRA_ABOUT);
        m = page(about);
        assertEquals(app.getString(R.string.app_name) + " V1.0", ((TextView) m.findViewById(R.id.tv_more_version)).getText().toString());
        m.findViewById(R.id.btn_more_guide).performClick();
        assertEquals(654, shadowOf(m).getResultCode());
        // The current dialog is kept so the wait below can tell a newly shown dialog from one that
        // was already there.
        Dialog before = ShadowDialog.getLatestDialog();
        // Delivers the about page's result code to the main screen as if that page had returned,
        // matched to the Intent that opened it.
        shadowOf(main).receiveResult(about, shadowOf(m).getResultCode(), null);
        until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.shell_guide_text) != null);
        assertEquals(MainActivity.TAB_TRACK, main.currentTab);

        // feedback: an empty text is refused; a text goes to the server inside the uploaded log
        final MoreSetActivity f = page(click(main, MoreFragment.EXTRA_FEEDBACK));
        // With the text empty, the tap only shows a toast.
        f.findViewById(R.id.btn_more_feedback).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        // Without this reset the earlier toast would still be the latest, and the wait for a toast
        // below would pass at once.
        ShadowToast.reset();
        ((EditText) f.findViewById(R.id.edit_more_feedback)).setText("the watch is great");
        f.findViewById(R.id.btn_more_feedback).performClick();
        // Submitting is asynchronous, so the test waits for any toast before checking which one
        // appeared.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("反馈已提交，谢谢！", ShadowToast.getTextOfLatestToast());
        assertTrue(f.isFinishing());
        // The server stores the feedback in a file named after the signed-in phone plus "_log",
        // decoded here as UTF-8.
        assertTrue(new String(CssServer.fileNamed("13800000001_log"), "UTF-8").contains("the watch is great"));
    }

    @Test
    public void guestBrowsesTheSquareAndMore() throws Exception {
        SMSLoginActivity login = Robolectric.buildActivity(SMSLoginActivity.class).setup().get();
        // The browse link on the login screen starts the guest screen.
        login.findViewById(R.id.tv_login_browse).performClick();
        Intent i = shadowOf(login).getNextStartedActivity();
        NotLoginActivity g = Robolectric.buildActivity(NotLoginActivity.class, i).setup().get();
        assertEquals("http://square.example", shadowOf((WebView) g.findViewById(R.id.webView)).getLastLoadedUrl());
        g.findViewById(R.id.shell_tb_right).performClick();
        assertEquals("http://square.example/api/my", shadowOf(g).getNextStartedActivity().getStringExtra("pageUrl"));

        // The idle lets the guest More list lay out so click can find row 0.
        g.findViewById(R.id.tab_not_login_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // For a guest, row 0 leads to the SMS login and the guest screen finishes itself.
        assertEquals(SMSLoginActivity.class.getName(), click(g, 0).getComponent().getClassName());
        assertTrue(g.isFinishing());
    }
}
