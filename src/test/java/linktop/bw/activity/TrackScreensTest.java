/*
 * Checks the track history, travel-log, system-message map and safe-zone screens, each opened from
 * the main screen of a signed-in account that follows watch PID. logged writes location rows
 * straight into the local monitor log, so the history and log screens read them without the
 * server; safe zones come from CssServer. open clicks a main-screen view, checks which activity
 * the resulting intent targets, and builds that activity from it. map and info read the shared map
 * view and info text. Map positions from logged rows are compared with GpsCorrect's transform of
 * the raw coordinates.
 */
package linktop.bw.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.example.kidproject.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cssserver.CssServer;
import support.AppTest;
import utils.common.GpsCorrect;
import utils.db.StoreMonitorLog;
import utils.nets.HttpUtils;
import utils.objects.LocBean;

import static org.junit.Assert.assertEquals;

/** Jobs 23-25: track history, travel logs and a system message's map, safe zones; each from the main screen. */
public class TrackScreensTest extends AppTest {
    /**
     * This account and watch are used only here, so other test classes' data do not show up.
     */
    static final String PID = "c3001", PHONE = "13800000003";
    MainActivity main;

    @Before
    public void mainScreen() throws Exception {
        signedIn(PHONE, "secret3");
        followed(app, PID, "k3", "13900000003");
        // The current device must be set before main is built, so main opens on this watch.
        BearApplication.getInstance().setCurrentDevice(PID);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A location log row as the normal_loc push leaves it: one GPS point, its addr empty as the server sends it. */
    void logged(int tk, double lat, double lng, long ts) throws Exception {
        // The range of 80 is shown as the point's circle radius on the logs map.
        JSONArray gps = new JSONArray().put(new JSONObject().put("timestamp", ts).put("from", 1).put("range", 80)
                .put("latitude", lat).put("longitude", lng).put("addr", ""));
        // tk is the row's key, and "Gate " + tk its text; the history list rows end with that
        // text.
        StoreMonitorLog.getInstance(app).storeLocationDataToRemoteMonitor(PID, tk, ts, "Gate " + tk, "gps_loc", null, null,
                false, false, gps, "normal_loc");
    }

    /** The screen that tapping view (on the main screen) starts, created as Android would. */
    <T extends Activity> T open(int view, Class<T> cls) throws Exception {
        main.findViewById(view).performClick();
        Intent i = nextStarted(main);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    static AMap map(Activity a) {
        return ((MapView) a.findViewById(R.id.sb_map)).getMap();
    }

    static String info(Activity a) {
        return ((TextView) a.findViewById(R.id.sb_tv_info)).getText().toString();
    }

    @Test
    public void trackHistory() throws Exception {
        logged(1001, 31.2, 121.5, 1700000000);
        // The second point is 600 seconds after the first, so it is the newer one.
        logged(1002, 31.3, 121.6, 1700000600);
        HistoryActivity h = open(R.id.shell_tb_right, HistoryActivity.class);
        assertEquals(2, map(h).getMapScreenMarkers().size());
        // The first marker is the newer point at its corrected position, not at the raw 31.3.
        assertEquals(new GpsCorrect().transform(31.3, 121.6)[0], map(h).getMapScreenMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals("共 2 个位置点", info(h));
        // Row 0 is the newer point as well.
        assertEquals(true, ((ListView) h.findViewById(R.id.sb_lv)).getAdapter().getItem(0).toString().endsWith("\nGate 1002"));
        // With the trajectory switch on, a single polyline joins both points.
        assertEquals(2, map(h).getPolylines().get(0).getPoints().size());
        // The trajectory switch (watch settings) off: the markers alone.
        open(R.id.bottomMenu_B, DevManageActivity.class).findViewById(R.id.dev_manage_line).performClick();
        // A fresh history screen is needed, because the switch is read when the screen loads.
        h = open(R.id.shell_tb_right, HistoryActivity.class);
        assertEquals(2, map(h).getMapScreenMarkers().size());
        assertEquals(0, map(h).getPolylines().size());
    }

    @Test
    public void travelLogsAndSystemMessageMap() throws Exception {
        logged(1001, 31.2, 121.5, 1700000000);
        LogsActivity logs = open(R.id.menu_4, LogsActivity.class);
        ListView lv = (ListView) logs.findViewById(R.id.sb_lv);
        assertEquals(1, lv.getAdapter().getCount());
        // The logged row is described with the normal-location string.
        assertEquals(true, lv.getAdapter().getItem(0).toString().startsWith(app.getString(R.string.loc_normal)));
        // A null view is enough, since the click handler uses only the position.
        lv.performItemClick(null, 0, 0);
        Intent i = nextStarted(logs);
        LogsSysMapsActivity m = Robolectric.buildActivity(LogsSysMapsActivity.class, i).setup().get();
        // The map opened from a log row places its marker at the corrected longitude, with a
        // circle of the row's range.
        assertEquals(new GpsCorrect().transform(31.2, 121.5)[1], map(m).getMapScreenMarkers().get(0).getPosition().longitude, 1e-9);
        assertEquals(80, map(m).getCircles().get(0).getRadius(), 0);
        // A tapped system message (a geofence alert's notification) opens its point on the map.
        LocBean loc = new LocBean(1700000000, 121.5, 31.2, 50, "", 2, 120, PID, "leave");
        // An intent with the systemMsg action and notify true makes main open the map for the
        // LocBean it carries.
        main.onNewIntent(new Intent("systemMsg").putExtra("notify", true).putExtra("pid", PID).putExtra("data", loc)
                .putExtra("title", "Left school").putExtra("des", "Left the safe zone"));
        i = nextStarted(main);
        m = Robolectric.buildActivity(LogsSysMapsActivity.class, i).setup().get();
        // This marker sits at the raw 31.2, unlike the log path, and its circle takes the
        // LocBean's radius of 120.
        assertEquals(31.2, map(m).getMapScreenMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(120, map(m).getCircles().get(0).getRadius(), 0);
        assertEquals(true, info(m).endsWith("Left the safe zone"));
    }

    @Test
    public void safeZones() throws Exception {
        JSONObject z = new JSONObject().put("addr", "School").put("alias", "School").put("days", "12345").put("in_ts", "08:00")
                .put("out_ts", "17:00").put("latitude", 31.2).put("longitude", 121.5).put("radius", 300);
        // The zone is stored on the server under id "1" for PID.
        CssServer.setZone(PID, "1", z.toString());
        final GeofenceListActivity g = open(R.id.menu_1, GeofenceListActivity.class);
        // The zone list loads from the server asynchronously, so the test waits until its circle
        // is drawn.
        until(new Callable<Boolean>() {
            public Boolean call() { return map(g).getCircles().size() == 1; }
        });
        assertEquals(300, map(g).getCircles().get(0).getRadius(), 0);
        assertEquals(1, ((ListView) g.findViewById(R.id.sb_lv)).getAdapter().getCount());
        // The watch is unbound elsewhere: the load fails with its status.
        assertEquals(200, (int) HttpUtils.newInstance(app).unbind(PID).getStatus());
        // After the unbind, a newly opened zone list fails to load.
        final GeofenceListActivity f = open(R.id.menu_1, GeofenceListActivity.class);
        // The failure text carries the server status, 403 here, and the same text is also shown as
        // a toast.
        final String fail = String.format(app.getString(R.string.get_geo_list_fail), 403);
        until(new Callable<Boolean>() {
            public Boolean call() { return fail.equals(info(f)); }
        });
        assertEquals(fail, ShadowToast.getTextOfLatestToast());
    }
}
