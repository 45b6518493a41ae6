/*
 * Checks that system broadcasts reach the app's screens: the results of the power-off SMS sent
 * from the device screen, and connectivity changes seen by the main screen. openMain follows watch
 * PID through HttpUtils and builds the main screen on it, so each test must add the watch to
 * CssServer first. SMS results are driven by firing the PendingIntents that Robolectric's
 * SmsManager kept; network changes are driven by setting the active NetworkInfo and sending
 * CONNECTIVITY_ACTION. Screen effects are awaited with until, as toasts and markers appear
 * asynchronously.
 */
package linktop.bw.broadcast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.example.kidproject.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cssserver.CssServer;
import linktop.bw.activity.BearApplication;
import linktop.bw.activity.DevManageActivity;
import linktop.bw.activity.MainActivity;
import support.AppTest;
import utils.common.DevListUtil;
import utils.nets.HttpUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 54, 55: SMS results and network changes, as Android broadcasts them, reach the screen. */
public class InAppReceiversTest extends AppTest {
    /**
     * PID is the same watch used by JPushMessageReceiverTest.
     */
    static final String PID = JPushMessageReceiverTest.PID;
    MainActivity main;

    /** Signed in with the watch PID, the main screen open. */
    void openMain() throws Exception {
        signedIn(JPushMessageReceiverTest.PHONE, "secret6");
        // The follow request must return 200, which needs the watch to be on the server already.
        assertEquals(200, (int) HttpUtils.newInstance(app).follow_req(PID, "k6").getStatus());
        BearApplication.getInstance().setCurrentDevice(PID);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void toastWhen(final String text) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() { return text.equals(ShadowToast.getTextOfLatestToast()); }
        });
    }

    /** Job 54: the power-off SMS of the device screen; its sent and delivered results come back to that screen. */
    @Test
    public void smsResultsReachTheSender() throws Exception {
        CssServer.addWatch(PID, "k6", "13900000006");
        openMain();
        // The device screen reads the watch's SIM number from its profile when it opens, so both
        // the device map entry and the profile must be loaded first.
        until(new Callable<Boolean>() {
            public Boolean call() { // the watch and its profile (the SIM the screen reads when it opens)
                return DevListUtil.getInstance().deviceMap.containsKey(PID) && BearApplication.getInstance().getProfile(PID) != null;
            }
        });
        main.findViewById(R.id.bottomMenu_B).performClick();
        DevManageActivity dm = Robolectric.buildActivity(DevManageActivity.class, nextStarted(main)).setup().get();
        dm.findViewById(R.id.dev_manage_shutdown).performClick();
        // The shutdown confirmation is a popup; its positive button sends the SMS.
        Dialog d = JPushMessageReceiverTest.popupWhen(R.id.btn_pos);
        d.findViewById(R.id.btn_pos).performClick();
        // its own SMS, not the last one an earlier test sent
        until(new Callable<Boolean>() {
            public Boolean call() {
                ShadowSmsManager.TextSmsParams p = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
                return p != null && "POWER_OFF:NOW".equals(p.getText());
            }
        });
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The SMS goes to the watch's own number, as registered by addWatch.
        assertEquals("13900000006", sms.getDestinationAddress());
        // Firing the sent intent with RESULT_OK gives the sent-success toast; the delivery intent
        // gives the power-off toast; a generic failure code on the sent intent gives the failure
        // toast.
        sms.getSentIntent().send(app, Activity.RESULT_OK, null);
        toastWhen("指令发送成功");
        sms.getDeliveryIntent().send(app, Activity.RESULT_OK, null);
        toastWhen("手表关机成功");
        sms.getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        toastWhen("指令发送失败");
    }

    void network(boolean up) {
        // A Wi-Fi NetworkInfo, connected or disconnected as asked.
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // The broadcast runs receivers only when the looper is idled, which the next line does.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 55: losing the network shows the bar; regaining it hides the bar and reloads the watch's location. */
    @Test
    public void networkLostAndRegained() throws Exception {
        CssServer.addWatch(PID, "k6", "13900000006");
        CssServer.reportLocation(PID, 31.2, 121.5, 80, 2, 50, "");
        // The time of the first fix, in seconds, is kept to make sure the second fix is reported
        // in a later second.
        final long first = System.currentTimeMillis() / 1000;
        openMain();
        final AMap map = ((MapView) main.findViewById(R.id.map)).getMap();
        until(new Callable<Boolean>() {
            public Boolean call() { return !map.getMapScreenMarkers().isEmpty(); }
        });
        network(false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_unconnect).getVisibility());
        until(new Callable<Boolean>() {// a later fix has a later time (in seconds)
            // The loop ends once the clock has moved past the first fix's second.
            public Boolean call() { return System.currentTimeMillis() / 1000 > first; }
        });
        CssServer.reportLocation(PID, 30.5, 120.1, 70, 2, 50, "");
        network(true);
        // Regaining the network hides the bar and makes the screen fetch the location again.
        assertEquals(View.GONE, main.findViewById(R.id.tv_unconnect).getVisibility());
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The loop ends once any marker sits exactly at the new latitude, 30.5; that
                // marker can only come from the reload.
                for (Marker m : map.getMapScreenMarkers()) if (m.getPosition().latitude == 30.5) return true;
                return false;
            }
        });
    }
}
