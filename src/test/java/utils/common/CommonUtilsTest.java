/*
 * Checks helper utilities with no server running: device-list JSON parsing, GpsCorrect's
 * transform, CheckUtil's validators and length limit, SPUtils' stored values, NotificationUtil's
 * pending intent and KeyBoardUtils' layout listeners. Each test builds its own inputs on the
 * Robolectric application.
 */
package utils.common;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the data helpers carry: the watch list's ids, the map datum, the input checks. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    @Test
    public void deviceListKeepsWatchIdsOnly() {
        // Of five entries only c100 and C300 come back, in input order, with p returned as a
        // string; x200, c400 (which has no p) and c500 are left out.
        ArrayList<HashMap<String, String>> l = JsonUtils.parseDeviceJson(
                "[{\"p\":1,\"id\":\"c100\"},{\"p\":0,\"id\":\"x200\"},{\"p\":0,\"id\":\"C300\"},{\"id\":\"c400\"},{\"p\":1,\"id\":\"c500\"}]");
        assertEquals(2, l.size());
        assertEquals("c100", l.get(0).get("id"));
        assertEquals("1", l.get(0).get("p"));
        assertEquals("C300", l.get(1).get("id"));
        assertEquals("0", l.get(1).get("p"));
        // A null or non-JSON input gives an empty list rather than an exception.
        assertTrue(JsonUtils.parseDeviceJson(null).isEmpty());
        assertTrue(JsonUtils.parseDeviceJson("not json").isEmpty());
    }

    @Test
    public void gpsPointMovesToTheMapDatumInChinaOnly() {
        // Near Beijing the point moves by about 0.0014 in latitude and 0.0062 in longitude; the
        // Paris point must come back exactly unchanged.
        double[] bj = new GpsCorrect().transform(39.915, 116.404);
        assertEquals(39.91640, bj[0], 1e-5);
        assertEquals(116.41024, bj[1], 1e-5);
        double[] paris = new GpsCorrect().transform(48.85, 2.35);
        assertEquals(48.85, paris[0], 0);
        assertEquals(2.35, paris[1], 0);
    }

    @Test
    public void inputChecks() {
        assertTrue(CheckUtil.isEmail("mum@mail.example"));
        assertFalse(CheckUtil.isEmail("mum@"));
        // Chinese characters with a digit pass, while a space or an exclamation mark makes the
        // text illegal.
        assertFalse(CheckUtil.isCharIllegal("妈妈2"));
        assertTrue(CheckUtil.isCharIllegal("ma ma!"));
        EditText e = new EditText(RuntimeEnvironment.getApplication());
        CheckUtil.insertLimit(e, 11);
        // Twelve digits set into a field limited to 11 keep only the first 11.
        e.setText("138000000019");
        assertEquals("13800000001", e.getText().toString());
    }

    @Test
    public void storedReceiptAndPayReturnUrlReadBack() {
        Application app = RuntimeEnvironment.getApplication();
        SPUtils.storeReceipt(app, "c4403", "r1");
        SPUtils.storePayRenturnUrl(app, "http://pay.example/back");
        assertEquals("r1", SPUtils.getReceipt(app, "c4403"));
        assertEquals("http://pay.example/back", SPUtils.getPayReturnUrl(app));
        // Receipts are stored per device id, so an id never stored reads back null.
        assertNull(SPUtils.getReceipt(app, "c4404"));
    }

    @Test
    public void tappingTheNotificationGivesTheNewestExtras() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationUtil.show(app, "t", "one", new Intent(app, Activity.class).putExtra("pid", "c4403"));
        NotificationUtil.show(app, "t", "two", new Intent(app, Activity.class).putExtra("pid", "c4404"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both shows post under the id read here, so its content intent must carry the second
        // call's pid.
        assertEquals("c4404", shadowOf(shadowOf(nm).getNotification(898).contentIntent).getSavedIntent().getStringExtra("pid"));
    }

    /** Keyboard opened, made taller while open (another keyboard, the suggestion bar), then closed. */
    @Test
    public void keyboardMadeTallerStaysShown() {
        Application app = RuntimeEnvironment.getApplication();
        final Rect frame = new Rect();
        // Overriding getWindowVisibleDisplayFrame lets the test set the visible frame that the
        // listeners measure.
        View main = new View(app) {
            @Override
            public void getWindowVisibleDisplayFrame(Rect r) {
                r.set(frame);
            }
        };
        main.layout(0, 0, 480, 1920);
        View tabs = new View(app), pad = new View(app);
        pad.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        KeyBoardUtils.changeInputViewPosition(app, main, tabs, null);
        KeyBoardUtils.changeInputViewPosition(main, pad, null, null, 120);
        // The pad's height is the view's 1920 minus the frame bottom minus 120: 1920 - 1000 - 120
        // = 800 and 1920 - 900 - 120 = 900, while a bottom of 1920 gives 0 with the tabs shown
        // again.
        int[] bottom = {1920, 1000, 900, 1920}, padHeight = {0, 800, 900, 0}, tabsShown = {View.VISIBLE, View.GONE, View.GONE, View.VISIBLE};
        for (int i = 0; i < bottom.length; i++) {
            frame.set(0, 75, 480, bottom[i]);
            // Dispatching a global layout runs the registered listeners as a real layout pass
            // would.
            main.getViewTreeObserver().dispatchOnGlobalLayout();
            assertEquals(tabsShown[i], tabs.getVisibility());
            assertEquals(padHeight[i], pad.getLayoutParams().height);
        }
    }
}
