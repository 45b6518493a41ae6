/*
 * Feeds location and recording pushes for watch PID to the app while MainActivity is shown, and
 * checks what follows: the locMessage and listenerMsg broadcasts, map markers, notification text,
 * rows of the travel log in remote_monitor_msg_table and of table_timeline, and downloaded audio
 * files. mainScreen runs before each test, signing in, following the watch, making it current and
 * keeping the activity's AMap. Each test first has the fake server hold a location or a recording
 * under a token, then pushes that token and waits, by counting broadcasts or by polling the log
 * titles, before it asserts.
 */
package linktop.bw.controller;

import android.content.Intent;
import android.database.Cursor;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.example.kidproject.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.concurrent.Callable;

import cn.jpush.android.api.JPushInterface;
import cssserver.CssServer;
import linktop.bw.activity.BearApplication;
import linktop.bw.activity.MainActivity;
import support.AppTest;
import utils.common.Config;
import utils.db.SQLiteDBHelper;
import utils.nets.HttpUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The normal_loc, urgent_loc, record_loc and record pushes, as JPush hands them to JPushMessageReceiver. */
public class LocationPushTest extends AppTest {
    /**
     * PID is the watch the pushes name, PHONE the account signed in for it.
     */
    static final String PID = "c4001", PHONE = "13800000004";
    MainActivity main;
    /**
     * The map of the main screen, read for its markers after location pushes.
     */
    AMap map;

    @Before
    public void mainScreen() throws Exception {
        signedIn(PHONE, "secret4");
        followed(app, PID, "k4", "13900000004");
        BearApplication.getInstance().setCurrentDevice(PID);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        map = ((MapView) main.findViewById(R.id.map)).getMap();
    }

    /** A push of the watch pid as JPush delivers it. */
    public static void push(android.content.Context app, String pid, String op, String tk) throws Exception {
        // The callback is "1:op:tk", and the description repeats the operation name; the title is
        // always "Kid".
        String extra = new JSONObject().put("title", "Kid").put("description", op).put("id", pid).put("cb", "1:" + op + ":" + tk).toString();
        // The push is addressed by the package name as category, and the main looper is not idled
        // here, so callers wait with waitFor or until, or idle it themselves.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_MESSAGE, op).putExtra(JPushInterface.EXTRA_EXTRA, extra));
    }

    void push(String op, String tk) throws Exception {
        push(app, PID, op, tk);
    }

    /**
     * Counts over the whole log of broadcasts sent in the test, so waitFor expects a running
     * total: the fourth urgent push waits for at least 4.
     */
    int broadcasts(String action) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) n++;
        return n;
    }

    void waitFor(final String action, final int n) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() { return broadcasts(action) >= n; }
        });
    }

    /** Titles of the travel-log rows of the watch. */
    String logs() {
        // Titles are joined with a trailing ';', so two rows "a;b;" split into 2 parts, which the
        // record test counts.
        Cursor c = SQLiteDBHelper.getInstance(app).rawQuery("select title from remote_monitor_msg_table where did=?", new String[]{PID});
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getString(0)).append(';');
        c.close();
        return sb.toString();
    }

    /**
     * Waits until some log title for PID contains the text of the string resource res.
     */
    void logged(final int res) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() { return logs().contains(app.getString(res)); }
        });
    }

    @Test
    public void normalLocationPush() throws Exception {
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The server returns the token under which it stored the fix, and that token is pushed.
        String tk = CssServer.reportLocation(PID, 22.54, 114.06, 70, 2, 100, "");
        push("normal_loc", tk);
        waitFor("locMessage", 1);
        // A single marker is expected, placed at the reported latitude 22.54.
        until(new Callable<Boolean>() {
            public Boolean call() { return map.getMapScreenMarkers().size() == 1; }
        });
        assertEquals(22.54, map.getMapScreenMarkers().get(0).getPosition().latitude, 1e-9);
        logged(R.string.loc_normal);
        // The notification text formats the fix with five decimals and hemisphere letters: 22.54
        // and 114.06 become "N22.54000, E114.06000".
        boolean shown = false;
        for (android.app.Notification n : shadowOf(nm).getAllNotifications())
            shown |= "N22.54000, E114.06000".equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        assertTrue(shown);
    }

    @Test
    public void urgentLocationPushesAreLoggedFromTheFourth() throws Exception {
        // With a long connection set, the urgent_loc command is accepted with 200 and queued as
        // "urgent_loc:" plus its token, which is cut out after the prefix.
        CssServer.setLongConn(PID, true);
        assertEquals(200, (int) HttpUtils.newInstance(app).sendCmd(PID, "urgent_loc", false).getStatus());
        String tk = CssServer.commands(PID).get(0).substring("urgent_loc:".length());
        // Four fixes from 22.51 to 22.54 are each stored under the command's token; the travel log
        // gains the urgent entry only after the fourth push, so i from 1 to 3 expects it absent
        // and i = 4 expects it present.
        for (int i = 1; i <= 4; i++) {
            assertEquals(tk, CssServer.reportLocation(PID, 22.5 + i / 100.0, 114.0, 70, 2, 100, ""));
            push("urgent_loc", tk);
            waitFor("locMessage", i);
            assertEquals(i < 4, !logs().contains(app.getString(R.string.loc_urgent)));
        }
        logged(R.string.loc_urgent);
        assertTrue(map.getMapScreenMarkers().size() >= 1);
    }

    @Test
    public void urgentPushesOfTwoCommandsKeepTheirPointsApart() throws Exception {
        // Same start as above, then one stored fix and four pushes.
        CssServer.setLongConn(PID, true);
        assertEquals(200, (int) HttpUtils.newInstance(app).sendCmd(PID, "urgent_loc", false).getStatus());
        String tk = CssServer.commands(PID).get(0).substring("urgent_loc:".length());
        CssServer.reportLocation(PID, 22.51, 114.0, 70, 2, 100, "");
        synchronized (CssServer.class) { // three pushes of this command and one of the next, fetched together
            for (int i = 0; i < 3; i++) push("urgent_loc", tk);
            // The next command's token is the current one plus 1, so tk has to be a plain integer
            // for parseInt.
            push("urgent_loc", "" + (Integer.parseInt(tk) + 1));
            // Idled while the lock is held, so the receiver's handling of all four pushes has
            // started before the server can answer any of them.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        waitFor("locMessage", 4);
        assertFalse(logs().contains(app.getString(R.string.loc_urgent))); // neither token has four points
    }

    @Test
    public void recordPushesDownloadTheRecording() throws Exception {
        // The record command, the fix and the recording all share one token; both report calls
        // return the same tk.
        CssServer.setLongConn(PID, true);
        assertEquals(200, (int) HttpUtils.newInstance(app).sendCmd(PID, "record", false).getStatus());
        final String tk = CssServer.reportLocation(PID, 22.54, 114.06, 70, 2, 100, "");
        assertEquals(tk, CssServer.reportRecording(PID, "record", new byte[]{7, 7, 7, 7}, 4));
        // The record_loc push must first make the fix for tk known to the app, before the record
        // push refers to it.
        push("record_loc", tk);
        until(new Callable<Boolean>() {
            public Boolean call() { return BearApplication.getInstance().getlocBytk(tk) != null; }
        });
        // After the record push the recording is saved as PID_tk.amr under Config.audioPath, its
        // length 4 matching the 4 bytes reported.
        push("record", tk);
        waitFor("listenerMsg", 1);
        assertEquals(4, new File(Config.audioPath + PID + "_" + tk + ".amr").length());
        // The timeline table gets a row for this pid and token whose cmd is "record".
        Cursor c = SQLiteDBHelper.getInstance(app).rawQuery("select cmd from table_timeline where pid=? and tk=?", new String[]{PID, tk});
        assertTrue(c.moveToNext());
        assertEquals("record", c.getString(0));
        c.close();
        logged(R.string.record);
        // On the chat tab that row is the single item of the list.
        main.findViewById(R.id.tab1).performClick();
        final android.support.v7.widget.RecyclerView chat = (android.support.v7.widget.RecyclerView) main.findViewById(R.id.sb_rv_chat);
        until(new Callable<Boolean>() {
            public Boolean call() { return chat.getAdapter() != null && chat.getAdapter().getItemCount() == 1; }
        });
        // Another watch shown, and no record_loc before the record push: still logged for the watch that recorded.
        BearApplication.getInstance().setCurrentDevice("c4002");
        // The second recording goes to PID while "c4002" is shown; the travel log for PID then has
        // two entries.
        HttpUtils.newInstance(app).sendCmd(PID, "record", false);
        final String tk2 = CssServer.reportLocation(PID, 22.55, 114.06, 70, 2, 100, "");
        assertEquals(tk2, CssServer.reportRecording(PID, "record", new byte[]{7, 7}, 2));
        push("record", tk2);
        until(new Callable<Boolean>() {
            public Boolean call() { return logs().split(";").length == 2; }
        });
    }
}
