/*
 * Checks SubSquarePageActivity, whose WebView exposes a SquareJsInterface under
 * "androidSquareInterface". The tests call that interface directly, as the page's script would,
 * and observe the effects: the toolbar, toasts, dialogs, activities started for a result, and the
 * last URL loaded into the shadow WebView, where calls back into the page appear as javascript:
 * URLs. One case covers a work page with sharing and a photo picker. Another shows that calls
 * meant for the square tab start nothing from a sub page. The last goes from the main screen's
 * square tab to submitting a work and reloading the tab.
 */
package linktop.bw.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.kidproject.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

import support.AppTest;
import utils.interfaces.SquareJsInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 44: a square sub page: its toolbar by URL, sharing a work, a photo for the page, submitting a work. */
public class SubSquarePageTest extends AppTest {

    private static ShadowWebView web(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView));
    }

    private static SquareJsInterface js(Activity a) {
        // The cast fails with ClassCastException if another object is registered under that name.
        return (SquareJsInterface) web(a).getJavascriptInterface("androidSquareInterface");
    }

    @Test
    public void workPageSharesAndSendsAPhotoBack() throws Exception {
        String url = "http://square.example/api/viewWork?id=7";
        SubSquarePageActivity a = Robolectric.buildActivity(SubSquarePageActivity.class,
                new Intent(app, SubSquarePageActivity.class).putExtra("pageUrl", url)).setup().get();
        ShadowWebView sw = web(a);
        // The viewWork URL gives this page the square title and a visible right toolbar icon,
        // which opens the share sheet.
        assertEquals(url, sw.getLastLoadedUrl());
        assertEquals(a.getString(R.string.square), ((TextView) a.findViewById(R.id.shell_tb_center_text)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.shell_tb_right_icon).getVisibility());

        // The share parameters must be set before the toolbar button is clicked; the sheet shares
        // whatever the page last set.
        fromPage(() -> js(a).setShareParam("a work", "http://square.example/w7.png", "http://square.example/w/7"));
        a.findViewById(R.id.shell_tb_right).performClick();
        ViewGroup sheet = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        sheet.getChildAt(2).performClick(); // Sina Weibo
        // Idling runs the callbacks posted by the share, so both the onShareComplete call and the
        // toast have happened before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onShareComplete()", sw.getLastLoadedUrl());
        assertEquals(a.getString(R.string.share_completed), ShadowToast.getTextOfLatestToast());

        fromPage(() -> js(a).selectPhoto());
        // selectPhoto shows a dialog; its choose-photo button starts an ACTION_PICK for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.babyhead_btn_choosephoto).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = new File(app.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        // A real 40x30 PNG is written to the cache, so the Uri returned as the pick result points
        // at a file the activity can decode.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picture goes back to the page as a base64 data URL inside javascript:setImage; it
        // arrives later, hence until rather than a single idle.
        until(() -> sw.getLastLoadedUrl().startsWith("javascript:setImage('data:image/png;base64,/9j/"));
    }

    /** The square tab's calls, made by a sub page (no fragment there), are passed over. */
    @Test
    public void subPageCallsMeantForTheSquareTab() throws Exception {
        SubSquarePageActivity a = Robolectric.buildActivity(SubSquarePageActivity.class,
                new Intent(app, SubSquarePageActivity.class).putExtra("pageUrl", "http://square.example/api/my")).setup().get();
        js(a).openNewPage("http://square.example/api/viewWork?id=7");
        js(a).getAccData();
        js(a).setWorkId("7");
        js(a).hasNewMsg(true, 1);
        // Only the absence of a started activity is checked; none of the four calls above may open
        // a screen from a sub page.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void submittedWorkReloadsTheSquareAndMissingInfoOpensSettings() throws Exception {
        signedIn("13800000001", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // tab2 is the square tab; its WebView registers the same interface, so js(main) reaches
        // it.
        main.findViewById(R.id.tab2).performClick();
        js(main).openNewPage("http://square.example/api/publicWork?task=3");
        // openNewPage on the tab starts SubSquarePageActivity, and open is kept to deliver its
        // result back to main.
        Intent open = nextStarted(main, SubSquarePageActivity.class);
        SubSquarePageActivity a = Robolectric.buildActivity(SubSquarePageActivity.class, open).setup().get();
        // The publicWork URL gives the commit-work title instead of the square title.
        assertEquals(a.getString(R.string.commit_work), ((TextView) a.findViewById(R.id.shell_tb_center_text)).getText().toString());

        js(a).showNoUserInfoDialog();
        ShadowActivity.IntentForResult set = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MoreSetActivity.class.getName(), set.intent.getComponent().getClassName());
        // Settings are started for a result, with extra 0.
        assertEquals(0, set.intent.getIntExtra("extra", -1));
        // Result code 733 from settings makes the page call userInfoHasSet.
        shadowOf(a).receiveResult(set.intent, 733, null);
        assertEquals("javascript:userInfoHasSet()", web(a).getLastLoadedUrl());

        js(a).submitWorkSuccess();
        assertTrue(a.isFinishing());
        // submitWorkSuccess finishes the page with UPDATE_HOMEPAGE, and that code is what main is
        // given next.
        assertEquals(SubSquarePageActivity.UPDATE_HOMEPAGE, shadowOf(a).getResultCode());
        shadowOf(main).receiveResult(open, shadowOf(a).getResultCode(), null);
        // Main answers UPDATE_HOMEPAGE by reloading its square WebView exactly once.
        assertEquals(1, web(main).getReloadInvocations());
    }
}
