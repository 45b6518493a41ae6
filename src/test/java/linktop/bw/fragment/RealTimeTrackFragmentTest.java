/*
 * Tests the track tab of the main screen: map markers built from watch locations, commands sent to
 * the watch (locate once, continuous location, listening) over a long connection or by SMS,
 * calling the watch and the phone's own location. The setup helpers chain: added signs in, follows
 * the watch and makes it current; bound also stores its SIM; openTrack builds MainActivity and
 * keeps its controller, activity and AMap for later steps. command taps a button, reads the
 * command's token from the server and waits until CmdWatcherFirst holds it, so a later location
 * report counts as that command's answer. Server and app run asynchronously, so the helpers poll
 * with until.
 */
package linktop.bw.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.example.kidproject.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.util.List;
import java.util.concurrent.Callable;

import cssserver.CssServer;
import linktop.bw.activity.BearApplication;
import linktop.bw.activity.MainActivity;
import linktop.bw.broadcast.JPushMessageReceiverTest;
import linktop.bw.controller.LocationPushTest;
import support.AppTest;
import utils.cmd.CmdWatcherFirst;
import utils.common.GpsCorrect;
import utils.common.SPUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17-22: the track tab of the main screen. */
public class RealTimeTrackFragmentTest extends AppTest {
    /**
     * SIM is the number both the SMS commands and the call must go to.
     */
    static final String PID = "c2001", PHONE = "13800000002", SIM = "13900000002";
    /**
     * Kept so a test can drive pause, resume, stop and destroy on the same screen.
     */
    ActivityController<MainActivity> ctl;
    MainActivity main;
    AMap map;

    /** A signed-in account that has just added a watch (the current one, as adding it leaves it). */
    void added() throws Exception {
        signedIn(PHONE, "secret2");
        followed(app, PID, "k2", SIM);
        BearApplication.getInstance().setCurrentDevice(PID);
    }

    /** A signed-in account bound to a watch. */
    void bound() throws Exception {
        added();
        SPUtils.StoreDeviceSimCode(app, PID, SIM);// as the last profile download left it
    }

    void openTrack() throws Exception {
        // Binds only when no screen was built and the watch is not already current. A test that
        // called added alone therefore keeps that state, and a test that prepared nothing gets
        // bound.
        if (main == null && !PID.equals(BearApplication.deviceId)) bound();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
        map = ((MapView) main.findViewById(R.id.map)).getMap();
    }

    /**
     * Taps a command button; waits for the command to reach the server and the app to wait for its answer (as a real
     * watch answers only after the app has its token). Returns its token.
     */
    String command(int button, final String cmd) throws Exception {
        main.findViewById(button).performClick();
        // The one-element array lets the anonymous Callable hand the token back.
        final String[] tk = new String[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Server commands read "name:token", so "normal_loc:abc" yields abc; the last
                // matching command wins.
                for (String c : CssServer.commands(PID)) if (c.startsWith(cmd + ":")) tk[0] = c.substring(cmd.length() + 1);
                return CmdWatcherFirst.Instance().getItem(tk[0]) != null;
            }
        });
        return tk[0];
    }

    /** Waits for the toast to be shown (a later one may follow at once, as netError1 after netError_check). */
    void toast(final int res) throws Exception {
        until(new Callable<Boolean>() {
            // showedToast looks at every toast shown so far, not only the latest one.
            public Boolean call() { return ShadowToast.showedToast(main.getString(res)); }
        });
    }

    View dialogButton() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos);
    }

    /**
     * Waits for at least n markers, then returns the map's current list.
     */
    List<Marker> markersWhen(final int n) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() { return map.getMapScreenMarkers().size() >= n; }
        });
        return map.getMapScreenMarkers();
    }

    /** The marker's info window, as the user opens it: a tap on the map, then on the marker. */
    String text(Marker m, int id) {
        // The info window exists only after a tap, first on the map and then on the marker; a
        // window that is already open is reused.
        if (m.getInfoWindowView() == null) {
            map.performMapClick(m.getPosition());
            map.performMarkerClick(m);
        }
        return ((TextView) m.getInfoWindowView().findViewById(id)).getText().toString();
    }

    @Test
    public void watchLocationFromServerShowsAsMarker() throws Exception {
        bound();
        CssServer.reportLocation(PID, 31.2, 121.5, 80, 1, 137, "");
        openTrack();
        Marker m = markersWhen(1).get(0);
        // The marker sits at the GpsCorrect-transformed point, so the expected values come from
        // the same transform.
        double[] corrected = new GpsCorrect().transform(31.2, 121.5);
        assertEquals(corrected[0], m.getPosition().latitude, 1e-9);
        assertEquals(corrected[1], m.getPosition().longitude, 1e-9);
        assertTrue(text(m, R.id.info_address).startsWith("N31."));
        assertEquals(" 80%", text(m, R.id.info_b));
        assertEquals(main.getString(R.string.gps_loc), text(m, R.id.info_s_c));
        assertEquals(10, map.getCircles().get(0).getRadius(), 0);
    }

    @Test
    public void immediateLocationOverLongConnection() throws Exception {
        bound();
        CssServer.setLongConn(PID, true);
        openTrack();
        String tk = command(R.id.view_once, "normal_loc");
        // The flag is set while the command waits for its answer and cleared once the answer
        // arrives.
        assertTrue(RealTimeTrackFragment.isStartCmd());
        // reportLocation returns the token its report answered, so equality shows this report
        // answered the tapped command.
        assertEquals(tk, CssServer.reportLocation(PID, 22.54, 114.06, 60, 2, 137, ""));
        // the command's answer is cached as the last fix (the periodic fetch may draw the same point first)
        until(new Callable<Boolean>() {
            // The cached fix is stored as "lat:lon".
            public Boolean call() { return "22.54:114.06".equals(SPUtils.getLocINFO(app, PID)); }
        });
        Marker m = markersWhen(1).get(0);
        assertEquals(22.54, m.getPosition().latitude, 1e-9);
        assertEquals(main.getString(R.string.wifi_loc), text(m, R.id.info_s_c));
        assertEquals(60, map.getCircles().get(0).getRadius(), 0);
        assertFalse(RealTimeTrackFragment.isStartCmd());
    }

    @Test
    public void locationAfterAPauseWithoutStopIsShown() throws Exception {
        bound();
        CssServer.setLongConn(PID, true);
        openTrack();
        // A pause and resume without stop must leave the screen still taking the command's answer.
        ctl.pause().resume(); // a dialog over the screen, then gone
        String tk = command(R.id.view_once, "normal_loc");
        assertEquals(tk, CssServer.reportLocation(PID, 22.54, 114.06, 60, 2, 137, ""));
        until(() -> "22.54:114.06".equals(SPUtils.getLocINFO(app, PID)));
    }

    /** Taps "locate once", confirms sending it by SMS; waits for this test's SMS (its token on the server). */
    ShadowSmsManager.TextSmsParams locateBySms() throws Exception {
        main.findViewById(R.id.view_once).performClick();
        // the confirm dialog, not the location progress dialog that may show over it
        JPushMessageReceiverTest.popupWhen(R.id.btn_pos).findViewById(R.id.btn_pos).performClick();
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        until(new Callable<Boolean>() {
            public Boolean call() {
                ShadowSmsManager.TextSmsParams p = sms.getLastSentTextMessageParams();
                // The SMS carries the command name in upper case while the server records it in
                // lower case, so the text is mapped before it is looked up among the server's
                // commands.
                return p != null && CssServer.commands(PID).contains(p.getText().replace("NORMAL_LOC:", "normal_loc:"));
            }
        });
        return sms.getLastSentTextMessageParams();
    }

    @Test
    public void immediateLocationBySmsWithoutLongConnection() throws Exception {
        openTrack();
        ShadowSmsManager.TextSmsParams p = locateBySms();
        assertEquals(SIM, p.getDestinationAddress());
        // The phone reports the SMS sent.
        app.sendOrderedBroadcast(shadowOf(p.getSentIntent()).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
        toast(R.string.smssuccess);
        CssServer.reportLocation(PID, 22.54, 114.06, 60, 3, 300, "");
        // A report of type 3 is labelled mix_loc in the info window.
        assertEquals(main.getString(R.string.mix_loc), text(markersWhen(1).get(0), R.id.info_s_c));
    }

    @Test
    public void smsOnlyWatchTakesTheFirstCommandRightAfterSignInBySms() throws Exception {
        added();
        CssServer.setSmsOnly(PID, true);
        synchronized (CssServer.class) { // the server (its lock held) answers once the screen is up, as on a phone
            openTrack();
        }
        // Waits for the downloaded profile so the SIM is known before the first command goes out
        // by SMS.
        until(() -> BearApplication.getInstance().getProfile(PID) != null);
        assertEquals(SIM, locateBySms().getDestinationAddress());
    }

    @Test
    public void commandRefusedWithoutMoneyOrNetwork() throws Exception {
        bound();
        CssServer.setLongConn(PID, true);
        // With a balance of 0, tapping locate once only shows nomoney and starts no command.
        CssServer.setMoney(PID, 0);
        openTrack();
        main.findViewById(R.id.view_once).performClick();
        toast(R.string.nomoney);
        assertFalse(RealTimeTrackFragment.isStartCmd());
        // A tap while a command runs is refused.
        RealTimeTrackFragment.isStartCmd = true;
        main.findViewById(R.id.view_more).performClick();
        assertEquals("手表正在执行命令,请稍候", ShadowToast.getTextOfLatestToast());
        RealTimeTrackFragment.isStartCmd = false;
        // The server down: the network toast.
        CssServer.stop();
        main.findViewById(R.id.view_once).performClick();
        toast(R.string.netError_check);
    }

    @Test
    public void continuousLocation() throws Exception {
        bound();
        CssServer.setLongConn(PID, true);
        openTrack();
        String tk = command(R.id.view_more, "urgent_loc");
        CssServer.reportLocation(PID, 22.54, 114.06, 60, 2, 100, "");
        markersWhen(1);
        // Waits for the wall clock to reach the next second, so the second report is not in the
        // same second as the first and shows as a second marker.
        final long s = System.currentTimeMillis() / 1000;
        until(new Callable<Boolean>() {
            public Boolean call() { return System.currentTimeMillis() / 1000 > s; }
        });
        assertEquals(tk, CssServer.reportLocation(PID, 22.55, 114.07, 59, 2, 100, ""));
        assertEquals(22.55, markersWhen(2).get(1).getPosition().latitude, 1e-9);
        // Continuous location stays running after its reports.
        assertTrue(RealTimeTrackFragment.isStartCmd());
    }

    @Test
    public void remoteListening() throws Exception {
        bound();
        CssServer.setLongConn(PID, true);
        openTrack();
        String tk = command(R.id.view_linsten, "record");
        CssServer.reportLocation(PID, 22.54, 114.06, 60, 2, 100, "");
        // The three recorded bytes are saved as PID_token.amr under audioPath, so a file length of
        // 3 shows the download finished.
        assertEquals(tk, CssServer.reportRecording(PID, "record", new byte[]{1, 2, 3}, 5));
        final File audio = new File(utils.common.Config.audioPath + PID + "_" + tk + ".amr");
        until(new Callable<Boolean>() {
            public Boolean call() { return audio.length() == 3; }
        });
        Marker m = markersWhen(1).get(0);
        assertEquals(main.getString(R.string.cmd_record_success), text(m, R.id.info_s_c));
        assertTrue(m.getInfoWindowView().findViewById(R.id.play_record).isClickable());
    }

    @Test
    public void listeningFailureShowsItsMessage() throws Exception {
        bound();
        CssServer.setLongConn(PID, true);
        openTrack();
        String tk = command(R.id.view_linsten, "record");
        // The watch's record push arrives, but no recording can be had.
        LocationPushTest.push(app, PID, "record", tk);
        toast(R.string.cmd_record_fail);
        assertFalse(RealTimeTrackFragment.isStartCmd());
        assertEquals(0, map.getMapScreenMarkers().size());
    }

    @Test
    public void callTheWatch() throws Exception {
        openTrack();
        View call = main.findViewById(R.id.call);
        assertEquals(View.VISIBLE, call.getVisibility());
        // The call goes out only after the confirm dialog's positive button, as ACTION_CALL to
        // tel: plus the SIM.
        call.performClick();
        dialogButton().performClick();
        Intent i = nextStarted(main);
        assertEquals(Intent.ACTION_CALL, i.getAction());
        assertEquals("tel:" + SIM, i.getDataString());
    }

    @Test
    public void ownPositionSettingsLinkAndTip() throws Exception {
        bound();
        // With mode 1 stored for the watch, the tips panel is shown.
        SPUtils.storeCanDevMode(app, PID, 1);
        Location here = new Location("gps");
        here.setLatitude(30.5);
        here.setLongitude(114.3);
        // The last known location is static, so it is cleared in finally to keep it from leaking
        // into other tests.
        AMapLocationClient.setLastKnownLocation(here);
        try {
            openTrack();
            until(new Callable<Boolean>() {
                public Boolean call() { return map.getMyLocation() != null; }
            });
            assertNotNull(map.getMyLocationStyle());
            main.findViewById(R.id.tv_unconnect).performClick();
            assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted(main).getAction());
            View tip = main.findViewById(R.id.rl_cndmode_tips);
            assertEquals(View.VISIBLE, tip.getVisibility());
            main.findViewById(R.id.btn_close).performClick();
            assertEquals(View.GONE, tip.getVisibility());
            // Closing the tip stores that it is not to be shown again for this watch.
            assertFalse(SPUtils.isShowTips(app, PID));
            // Tearing the screen down stores the phone's own latitude, read back as the float
            // 30.5.
            ctl.pause().stop().destroy();
            assertEquals(30.5f, (Float) SPUtils.get(app, "location_lat", 0f), 0);
        } finally {
            AMapLocationClient.setLastKnownLocation(null);
        }
    }
}
