/*
 * Robolectric tests that drive MainActivity, and the screens it opens, against the in-process
 * CssServer: the drawer and tabs, the guide dialog, the back key, loading the watch list and the
 * profile, switching watches, and unfollowing or unbinding. The @Before hook runs account(app), so
 * each test starts signed in as ME and bound to PID; tests that need a followed second watch call
 * twoWatches(). Loading runs asynchronously, so most checks poll with until() instead of asserting
 * at once. A restart is simulated by destroying ctl, calling fresh() and building a new activity
 * with main(), and CssServer.stop() simulates an unreachable server.
 */
package linktop.bw.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.kidproject.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cn.jpush.android.api.JPushInterface;
import cssserver.CssServer;
import linktop.bw.fragment.RealTimeTrackFragment;
import linktop.utils.ui.dragview.DragLayout;
import support.AppTest;
import utils.common.DevListUtil;
import utils.common.SPUtils;
import utils.db.ProfileDBManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7-11, 15, 16, 57, 58: the main screen, its drawer and tabs, the watch list and switching. */
public class MainActivityTest extends AppTest {
    /**
     * ME is the signed-in account, PID the watch it binds, and PID2 a second watch that only
     * twoWatches() adds.
     */
    static final String ME = "13800000001", PID = "c1000001", PID2 = "c1000002";
    /**
     * Controller of the activity most recently built by main(); tests drive lifecycle steps on it
     * (pause, stop, restart, destroy) so that the same instance changes state.
     */
    ActivityController<MainActivity> ctl;

    /** The watch cache as a restarted app has it (empty). */
    static void fresh(android.app.Application app) {
        // Emptying the singleton's watch list makes the next MainActivity rebuild it from the
        // server or the local database; without it a rebuilt activity would simply reuse the list
        // the previous instance left behind.
        DevListUtil.getInstance().clear();
    }

    /** Signed in, binder of PID (a girl named Lily on the server), the guide already seen. */
    static void account(android.app.Application app) throws Exception {
        // The server-side account and the stored credentials use the same password, so the sign-in
        // the app performs succeeds.
        CssServer.addAccount(ME, "secret1");
        SPUtils.storeAccountString(app, "_userI", ME + "@accounts.example");
        SPUtils.storeAccountString(app, ME + "_passW", "secret1");
        // With the guide flag false the guide dialog stays closed; firstRunShowsTheGuideOnce sets
        // it to true to see it.
        SPUtils.put(app, "guide_", false);
        CssServer.addWatch(PID, "k1", "13900000001");
        // The third argument true makes ME the binder of PID; twoWatches passes false for PID2,
        // and the settings tests show the two cases with different unbind labels.
        CssServer.member(PID, ME, true);
        // The sex value is the app's own girl string, which is why the drawer's gender checkbox is
        // expected to be checked.
        CssServer.setDoc(PID, "{\"devName\":\"Lily\",\"sex\":\"" + app.getString(R.string.girl) + "\"}");
    }

    @Before
    public void account() throws Exception {
        account(app);
    }

    /**
     * Polls until the TextView with this id under root shows exactly the given text; the view must
     * exist and be a TextView, or the cast or the call fails on each poll.
     */
    static void untilText(final View root, final int id, final String text) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) root.findViewById(id)).getText().toString().equals(text);
            }
        });
    }

    /** The main screen once the drawer shows the current watch's name. */
    MainActivity main(String name) throws Exception {
        // setup() returns before the watch details arrive, so waiting for the drawer's name is
        // what tells the caller the current watch has finished loading.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = ctl.get();
        untilText(a.getWindow().getDecorView(), R.id.tv_baby_name, name);
        return a;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void pushIdIsBoundOnTheServer() throws Exception {
        main("Lily");
        // Passes only once the server holds the same push registration id for ME and the app has
        // recorded in its preferences that the binding succeeded.
        final String regId = JPushInterface.getRegistrationID(app);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return regId.equals(CssServer.getPushRegId(ME)) && SPUtils.getBindPushBoolean(app);
            }
        });
    }

    @Test
    public void backTwiceExits() throws Exception {
        MainActivity a = main("Lily");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed and only shows the exit prompt; the activity finishes
        // only on the second press, after which the application's list of open activities is
        // empty.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出邦邦熊", toast());
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
        assertTrue(BearApplication.getInstance().activities.isEmpty());
    }

    @Test
    public void firstRunShowsTheGuideOnce() throws Exception {
        // A true guide flag means the guide has not been seen yet; the first start shows it and
        // clears the flag (checked below), so the restart at the end of this test shows no guide.
        SPUtils.put(app, "guide_", true);
        MainActivity a = main("Lily");
        // The guide appears after a delay, so the main looper's clock is advanced two seconds to
        // run the delayed post before looking for the dialog.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Dialog guide = guide();
        assertNotNull(guide);
        assertTrue(((TextView) guide.findViewById(R.id.shell_guide_text)).getText().length() > 0);
        assertFalse((Boolean) SPUtils.get(app, "guide_", true));
        // keys are swallowed while it shows
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(a.isFinishing());
        // step through to its end: the square's "my" page opens with its own guide
        for (int n = 0; n < a.getResources().getStringArray(R.array.shell_guide_main).length; n++) {
            guide.findViewById(R.id.shell_guide_next).performClick();
        }
        assertFalse(guide.isShowing());
        Intent my = nextStarted(a);
        assertEquals(SubSquarePageActivity.class.getName(), my.getComponent().getClassName());
        assertTrue(my.getBooleanExtra("showGuide", false));
        // Result code 654 from the square page asks for the guide again; after a second of looper
        // time it is shown once more.
        a.onActivityResult(0, 654, null);   // "replay the guide"
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNotNull(guide());
        guide().dismiss();
        // The first activity is torn down before the second is built; the flag is now false, so
        // the second start shows no guide.
        ctl.pause().stop().destroy();
        main("Lily");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertNull(guide());
    }

    /**
     * Returns the first showing dialog that contains the guide text view, so any other dialogs are
     * ignored; null when none is showing.
     */
    static Dialog guide() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.shell_guide_text) != null) return d;
        }
        return null;
    }

    @Test
    public void watchListDetailsAndProfileLoadIntoTheDrawer() throws Exception {
        MainActivity a = main("Lily");
        // With a single watch on the account, PID becomes the current device and its id label is
        // built from the resource's format template.
        assertEquals(PID, BearApplication.deviceId);
        assertEquals(String.format(a.getString(R.string.baby_device_id), PID),
                ((TextView) a.findViewById(R.id.tv_baby_deviceid)).getText().toString());
        assertTrue(((CheckBox) a.findViewById(R.id.cb_baby_gender)).isChecked());
        assertEquals("Lily", ((TextView) a.findViewById(R.id.shell_tb_center_text)).getText().toString());
        assertTrue(BearApplication.getInstance().isBindDev(PID));
        // The profile row is written asynchronously, so the test waits for it before checking the
        // phone number that addWatch gave the watch.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ProfileDBManager.getInstance(app).query(PID) != null;
            }
        });
        assertEquals("13900000001", ProfileDBManager.getInstance(app).query(PID).getTel());
    }

    @Test
    public void noWatchOpensAddNewDeviceAndNoServerIsToldAsNetwork() throws Exception {
        // Making another account PID's member leaves ME with no watch, so the first start opens
        // AddNewDeviceActivity and marks the caller with LoadingActivity's simple name.
        CssServer.member(PID, "13800000009", true);   // another account's watch now
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent i = nextStarted(a);
        assertEquals(AddNewDeviceActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(LoadingActivity.class.getSimpleName(), i.getStringExtra("type"));

        // With the server down and the cache empty, the app reports the check_net message instead
        // of opening the add-device screen.
        CssServer.stop();
        fresh(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.check_net).equals(toast());
            }
        });
    }

    @Test
    public void theWatchesSeenBeforeShowFromTheDatabaseWhileTheServerIsDown() throws Exception {
        // The first start stores the watch list locally; after a restart with the server stopped
        // and the cache cleared, PID is still first in the list, so it must have come from the
        // database.
        main("Lily");
        ctl.pause().stop().destroy();
        CssServer.stop();
        fresh(app);
        main("Lily");
        assertEquals(PID, DevListUtil.getInstance().pidList.get(0));
    }

    /** Two watches; the second (Max) is followed. */
    MainActivity twoWatches() throws Exception {
        // PID2 is bound by another account and only followed by ME; the wait is needed because
        // PID2's entry can arrive after the drawer already shows the first watch's name.
        CssServer.addWatch(PID2, "k2", "13900000002");
        CssServer.member(PID2, "13800000009", true);
        CssServer.member(PID2, ME, false);
        CssServer.setDoc(PID2, "{\"devName\":\"Max\"}");
        final MainActivity a = main("Lily");
        until(new Callable<Boolean>() {
            public Boolean call() {
                return DevListUtil.getInstance().deviceMap.get(PID2) != null;
            }
        });
        return a;
    }

    @Test
    public void switchTheWatchFromTheToolbar() throws Exception {
        MainActivity a = twoWatches();
        assertFalse(BearApplication.getInstance().isBindDev(PID2));
        // Tapping the toolbar title opens a popup whose content is a ListView with one row per
        // watch, so two rows here.
        a.findViewById(R.id.shell_tb_center).performClick();
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        ListView list = (ListView) pop.getContentView();
        assertEquals(2, list.getAdapter().getCount());
        // While the static command flag is set, choosing another watch shows a wait toast and
        // keeps PID current; finally resets the flag so a failed click cannot leave it set for
        // later tests.
        RealTimeTrackFragment.isStartCmd = true;   // a location command still running, as view_once leaves it
        try {
            list.performItemClick(null, 1, 1);
        } finally {
            RealTimeTrackFragment.isStartCmd = false;
        }
        assertEquals("手表正在执行命令,请稍候切换", toast());
        assertEquals(PID, BearApplication.deviceId);
        // The same click now switches: the popup closes, the current device and the id stored for
        // the signed-in account become PID2, and the drawer and toolbar show the second watch's
        // name.
        list.performItemClick(null, 1, 1);
        assertFalse(pop.isShowing());
        assertEquals(PID2, BearApplication.deviceId);
        assertEquals(PID2, SPUtils.getCurrentDeviceId(app, SPUtils.getAccountString(app, SPUtils.USER)));
        assertEquals("Max", ((TextView) a.findViewById(R.id.tv_baby_name)).getText().toString());
        assertEquals("Max", ((TextView) a.findViewById(R.id.shell_tb_center_text)).getText().toString());
        // the next start keeps the chosen watch
        ctl.pause().stop().destroy();
        // After a restart with an empty cache, the stored current id picks PID2 again, so main
        // waits for its name rather than the first watch's.
        fresh(app);
        main("Max");
        assertEquals(PID2, BearApplication.deviceId);
    }

    @Test
    public void theNorSModeIsProbedPerWatch() throws Exception {
        // The server reports no N/S support for PID; after the app returns to the foreground the
        // stored mode codes are expected to be 2 for PID and 3 for PID2.
        CssServer.setNorSSupported(PID, false);
        MainActivity a = twoWatches();
        // stop, then restart, start and resume, replays coming back to the app, which is what
        // triggers the per-watch probe.
        ctl.pause().stop().restart().start().resume();   // the user comes back to the app
        until(new Callable<Boolean>() {
            public Boolean call() {
                return SPUtils.getCanDevMode(app, PID) == 2 && SPUtils.getCanDevMode(app, PID2) == 3;
            }
        });
        // The settings screen opens on PID, whose N/S row is hidden; the right arrow moves to
        // PID2, where it shows.
        DevManageActivity m = watchSettings(a);   // no N/S row for the watch without it
        assertEquals(View.GONE, m.findViewById(R.id.dev_manage_mors).getVisibility());
        m.findViewById(R.id.dev_manage_right).performClick();
        assertEquals(View.VISIBLE, m.findViewById(R.id.dev_manage_mors).getVisibility());
    }

    /** Issue 28 (27): paused and resumed without a stop (a dialog-style screen over it), the chat tab goes on polling. */
    @Test
    public void chatPollingGoesOnAfterAPauseWithoutStop() throws Exception {
        MainActivity a = main("Lily");
        // tab1 selects the chat tab; pause and resume with no stop in between must leave its
        // polling running.
        a.findViewById(R.id.tab1).performClick();
        ctl.pause().resume();
        // Three seconds passes the first poll, so the recording reported afterwards can only be
        // picked up by the poll thirty seconds later.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));   // past the first tick
        CssServer.reportRecording(PID, "hello_record", new byte[]{1}, 1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));   // the next tick
        until(() -> utils.db.TimeLineDBManager.getInstance(app).query(PID).size() == 1);
    }

    /** Draws the window once, as the screen does each frame (the drawer slides in computeScroll). */
    static boolean frame(android.app.Activity a) {
        // Draws the decor view into a bitmap of at least 1 by 1, because createBitmap rejects a
        // zero width or height; it returns true so it can be chained with && inside until
        // conditions.
        View d = a.getWindow().getDecorView();
        d.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(1, d.getWidth()),
                Math.max(1, d.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
        return true;
    }

    @Test
    public void drawerAndTabs() throws Exception {
        final MainActivity a = main("Lily");
        // The drawer moves only while frames are drawn, so each poll draws a frame before checking
        // whether it is open.
        final DragLayout drawer = (DragLayout) a.findViewById(R.id.myDrag);
        a.findViewById(R.id.shell_tb_left).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return frame(a) && drawer.isOpen();
            }
        });
        // back closes the drawer first
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return frame(a) && !drawer.isOpen();
            }
        });
        assertFalse(a.isFinishing());

        // A tab click sets both currentTab and the pager page; the right toolbar text changes with
        // the tab, and changeCurrentTab switches tabs without a click.
        a.findViewById(R.id.tab1).performClick();
        assertEquals(MainActivity.TAB_INTERAC, a.currentTab);
        assertEquals(MainActivity.TAB_INTERAC, a.mTabs_viewPager.getCurrentItem());
        assertEquals("清空", ((TextView) a.findViewById(R.id.shell_tb_right_text)).getText().toString());
        a.findViewById(R.id.tab4).performClick();
        assertEquals(MainActivity.TAB_MORE, a.currentTab);
        a.changeCurrentTab(MainActivity.TAB_TRACK);
        assertEquals(MainActivity.TAB_TRACK, a.currentTab);
        assertEquals(a.getString(R.string.track), ((TextView) a.findViewById(R.id.shell_tb_right_text)).getText().toString());
    }

    @Test
    public void childProfileIsSavedAndRefreshesTheDrawer() throws Exception {
        MainActivity a = main("Lily");
        // The header opens BabyInfoActivity for a result; it is built from that same intent so its
        // extras match what the main screen sent.
        a.findViewById(R.id.menuheader).performClick();
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BabyInfoActivity.class.getName(), i.getComponent().getClassName());
        final BabyInfoActivity b = Robolectric.buildActivity(BabyInfoActivity.class, i).setup().get();
        assertEquals("Lily", ((TextView) b.findViewById(R.id.edit_baby_name)).getText().toString());
        ((TextView) b.findViewById(R.id.edit_baby_name)).setText("");
        b.findViewById(R.id.shell_tb_right).performClick();
        assertEquals("请输入宝贝的名字", toast());
        ((TextView) b.findViewById(R.id.edit_baby_name)).setText("Mia");
        // a new head from the gallery, through the chooser
        b.findViewById(R.id.iv_baby_info_head).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.babyhead_btn_choosephoto).performClick();
        Intent pick = shadowOf(b).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        final byte[] png = png(400);
        android.net.Uri photo = android.net.Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(photo, () -> new java.io.ByteArrayInputStream(png));
        shadowOf(b).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(photo));
        // Saving finishes the screen with result code 20 once the server document holds the new
        // name and a non-empty img_r reference.
        b.findViewById(R.id.shell_tb_right).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return b.isFinishing();
            }
        });
        assertEquals(20, shadowOf(b).getResultCode());
        assertTrue(CssServer.doc(PID).contains("\"Mia\""));
        assertTrue(new org.json.JSONObject(CssServer.doc(PID)).optString("img_r").length() > 0);
        // Handing result 20 back to the main screen makes it reload the drawer's name and head
        // image.
        shadowOf(a).receiveResult(i, 20, null);
        untilText(a.getWindow().getDecorView(), R.id.tv_baby_name, "Mia");
        assertTrue(((android.widget.ImageView) a.findViewById(R.id.iv_baby_head)).getDrawable()
                instanceof android.graphics.drawable.BitmapDrawable);
    }

    /**
     * Encodes a blank size by size ARGB bitmap as PNG; PNG is lossless, so the quality value 100
     * has no effect.
     */
    static byte[] png(int size) {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void deviceInfoShowsTheIdAndQrCode() throws Exception {
        // addFile returns a reference that the document's qr_code field then points to; the info
        // screen shows the id at once, while the QR bitmap loads later and is waited for.
        String ref = CssServer.addFile(PID + "_qr.png", png(8));
        CssServer.setDoc(PID, "{\"devName\":\"Lily\",\"qr_code\":\"" + ref + "\"}");
        MainActivity a = main("Lily");
        a.findViewById(R.id.iv_qrcode).performClick();
        Intent i = nextStarted(a);
        assertEquals(DeviceInfosActivity.class.getName(), i.getComponent().getClassName());
        final DeviceInfosActivity d = Robolectric.buildActivity(DeviceInfosActivity.class, i).setup().get();
        assertEquals(String.format(a.getString(R.string.baby_device_id), PID),
                ((TextView) d.findViewById(R.id.tv_dev_info_id)).getText().toString());
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ((android.widget.ImageView) d.findViewById(R.id.iv_dev_info_qr)).getDrawable()
                        instanceof android.graphics.drawable.BitmapDrawable;
            }
        });
    }

    /**
     * bottomMenu_B starts DevManageActivity for a result; building it from that intent gives it
     * the same extras the main screen sent.
     */
    DevManageActivity watchSettings(MainActivity a) throws Exception {
        a.findViewById(R.id.bottomMenu_B).performClick();
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(DevManageActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(DevManageActivity.class, i).setup().get();
    }

    @Test
    public void switchTheWatchInTheWatchSettings() throws Exception {
        // Settings open on the current watch; the right arrow switches to PID2, changing the app's
        // current device and showing the unbind label for a follower, and the left arrow returns
        // to PID with the binder's label.
        DevManageActivity m = watchSettings(twoWatches());
        assertEquals("Lily", ((TextView) m.findViewById(R.id.dev_manage_name)).getText().toString());
        m.findViewById(R.id.dev_manage_right).performClick();
        assertEquals(PID2, BearApplication.deviceId);
        assertEquals("Max", ((TextView) m.findViewById(R.id.dev_manage_name)).getText().toString());
        assertEquals("解除关注", ((TextView) m.findViewById(R.id.dev_manage_unbind)).getText().toString());
        m.findViewById(R.id.dev_manage_left).performClick();
        assertEquals(PID, BearApplication.deviceId);
        assertEquals("解除绑定", ((TextView) m.findViewById(R.id.dev_manage_unbind)).getText().toString());
    }

    @Test
    public void unfollowThenUnbindTheLastWatch() throws Exception {
        MainActivity a = twoWatches();
        DevManageActivity m = watchSettings(a);
        // Unfollowing PID2 closes the settings with result code 21, removes ME from its members
        // and leaves PID current as the only watch.
        m.findViewById(R.id.dev_manage_right).performClick();
        m.findViewById(R.id.dev_manage_unbind).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        waitFinished(m);
        assertEquals("取消关注", toast());
        assertEquals(21, shadowOf(m).getResultCode());
        assertFalse(CssServer.isMember(PID2, ME));
        assertEquals(PID, BearApplication.deviceId);
        assertEquals(1, DevListUtil.getInstance().pidList.size());

        m = watchSettings(a);
        while (shadowOf(m).getNextStartedActivity() != null) ;
        // With the server stopped, the unbind fails with a toast and the settings screen stays
        // open.
        CssServer.stop();   // no network: refused, the screen stays
        m.findViewById(R.id.dev_manage_unbind).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return "解绑失败".equals(toast());
            }
        });
        assertFalse(m.isFinishing());
        // The server restarts on the port the app reads from css_port, and the account and watch
        // are seeded again before the retry.
        CssServer.start(Integer.parseInt(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("css_port", "")));
        CssServer.addAccount(ME, "secret1");
        CssServer.addWatch(PID, "k1", "13900000001");
        CssServer.member(PID, ME, true);
        // Unbinding the last watch opens the add-device screen, shows the success toast and
        // finishes the main screen.
        m.findViewById(R.id.dev_manage_unbind).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        Intent i = nextStarted(m);
        assertEquals(AddNewDeviceActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(LoadingActivity.class.getSimpleName(), i.getStringExtra("type"));
        assertEquals("解绑成功", toast());
        assertTrue(a.isFinishing());
        assertFalse(CssServer.isMember(PID, ME));
    }

    /**
     * Polls until the given activity is finishing.
     */
    static void waitFinished(final android.app.Activity m) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return m.isFinishing();
            }
        });
    }
}
