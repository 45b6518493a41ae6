/*
 * Drives the main screen's square tab end to end: a signed-in account opens the tab, the WebView's
 * home URL is checked, and then the test acts as the page by calling the registered JavaScript
 * bridge object from another thread through fromPage. The bridge's effects, such as the tab's dot,
 * the injected setAccInfo script and each started sub page, land on the main looper, so every call
 * is followed by until or nextStarted. Sub pages are checked by the pageUrl extra of the intents
 * started for SubSquarePageActivity.
 */
package linktop.bw.fragment;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.example.kidproject.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import linktop.bw.activity.MainActivity;
import linktop.bw.activity.SubSquarePageActivity;
import support.AppTest;
import utils.interfaces.SquareJsInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 43: the square tab of the main screen, its toolbar and the page's calls to the app. */
public class SquareTest extends AppTest {

    @Test
    public void squareTabLoadsHomeAndAnswersThePage() throws Exception {
        signedIn("13800000001", "secret1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.tab2).performClick();
        // The switch to the square tab can finish only after queued main-looper work, so the test
        // polls currentTab against TAB_SQUE instead of reading it once.
        until(() -> a.currentTab == MainActivity.TAB_SQUE);
        WebView web = (WebView) a.findViewById(R.id.webView);
        ShadowWebView sw = shadowOf(web);
        assertEquals("http://square.example", sw.getLastLoadedUrl());

        // The bridge is looked up under the name it was registered with on the WebView; the cast
        // also checks that the registered object is a SquareJsInterface.
        SquareJsInterface js = (SquareJsInterface) sw.getJavascriptInterface("androidSquareInterface");
        fromPage(() -> js.hasNewMsg(true, 0)); // a new message lights the tab's dot, the message button clears it
        until(() -> a.findViewById(R.id.iv_tab2_dot).getVisibility() == View.VISIBLE);
        // toolbar: message (left) and my page (right) open as sub pages
        a.findViewById(R.id.shell_tb_left).performClick();
        // The class-filtered nextStarted skips any other activity started meanwhile, such as the
        // add-watch screen.
        Intent i = nextStarted(a, SubSquarePageActivity.class);
        assertEquals("http://square.example/api/message", i.getStringExtra("pageUrl"));
        // The dot lit by hasNewMsg is checked only after the left button's click, because opening
        // the message page is what hides it.
        assertEquals(View.GONE, a.findViewById(R.id.iv_tab2_dot).getVisibility());
        a.findViewById(R.id.shell_tb_right).performClick();
        assertEquals("http://square.example/api/my", nextStarted(a, SubSquarePageActivity.class).getStringExtra("pageUrl"));

        // the page asks for the account
        fromPage(() -> js.getAccData());
        // The answer comes back as a javascript: URL passed to loadUrl, so the last loaded URL
        // changes from the home page to the setAccInfo call.
        until(() -> sw.getLastLoadedUrl().startsWith("javascript:setAccInfo("));
        assertTrue(sw.getLastLoadedUrl(), sw.getLastLoadedUrl().contains("\"accID\":\"13800000001\""));
        assertTrue(sw.getLastLoadedUrl().contains("','Android','"));

        fromPage(() -> js.openNewPage("http://square.example/api/viewWork?id=7"));
        assertEquals("http://square.example/api/viewWork?id=7", nextStarted(a, SubSquarePageActivity.class).getStringExtra("pageUrl"));
    }
}
