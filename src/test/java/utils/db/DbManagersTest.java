/*
 * Exercises each database manager against the app's SQLite database, often reading columns back
 * with raw SQL through one() to check what the managers' own getters don't expose. Tests cover the
 * device, goods, bill, profile, user info, timeline and monitor-log tables. safeZoneRows instead
 * goes through the server: it follows a watch, then runs DownloadGeofenceAsync twice so the zone
 * table is checked after rows are stored, updated and dropped. A server is running for every test,
 * as AppTest starts one.
 */
package utils.db;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import cssserver.CssServer;
import linktop.bw.activity.BearApplication;
import support.AppTest;
import utils.interfaces.OnGetGeoResultListener;
import utils.nets.DownloadGeofenceAsync;
import utils.objects.BillInfoBean;
import utils.objects.Device;
import utils.objects.GeofenceBean;
import utils.objects.ProfileBean;
import utils.objects.TimeLineBean;
import utils.objects.UserInfo;

import static org.junit.Assert.*;

/** Each table manager stores, updates, reads and deletes its rows. */
public class DbManagersTest extends AppTest {
    /**
     * The same helper singleton the managers use, so rows they write are visible here.
     */
    private SQLiteDatabase db() {
        return SQLiteDBHelper.getInstance(app).getReadableDatabase();
    }

    /**
     * Returns the first column of the first row as a string, or null when no row matches, so
     * count(*) comes back as "1" or "0"; the cursor is closed on every call.
     */
    private String one(String sql, String... args) {
        Cursor c = db().rawQuery(sql, args);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    @Test
    public void deviceRows() {
        DeviceDBManager m = DeviceDBManager.getInstance(app);
        m.setDev(new Device.Builder(app, "c4405").admin("1380@a").nameOfKid("Tom").sex("m").build()).saveData("c4405");
        m.setDev(new Device.Builder(app, "c4406").admin("1380@a").nameOfKid("Ann").build()).saveData("c4406");
        // Saving c4405 again with only a name must update its row, not add a second.
        m.setDev(new Device.Builder(app, "c4405").nameOfKid("Tommy").build()).saveData("c4405");
        assertEquals("Tommy", m.getChildNickName("c4405"));
        // The sex set by the first save survives the second, which left it unset, so a save keeps
        // columns the new device doesn't set.
        assertEquals("m", one("select sex from device_table where devID=?", "c4405"));
        assertEquals("1", one("select count(*) from device_table where devID=?", "c4405"));
        ArrayList<HashMap<String, String>> kept = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> c200 = new HashMap<String, String>();
        c200.put("id", "c4406");
        kept.add(c200);
        // Devices of account "1380" missing from the kept list are deleted: c4405 goes, c4406
        // stays.
        m.delete(kept, "1380");
        assertFalse(m.isDevInfoHad("c4405"));
        assertTrue(m.isDevInfoHad("c4406"));
    }

    @Test
    public void goodsBillAndProfileRows() {
        GoodsInfoDBManager g = GoodsInfoDBManager.getInstance(app);
        g.setInfo(new utils.objects.GoodsBean("gdb1", "1", "Talk", "d", "9.9", "100", "5", "r1", "g1.png"));
        g.insert();
        g.setInfo(new utils.objects.GoodsBean("gdb1", null, null, null, "19.9", null, null, null, null));
        // The bean's null fields leave their columns alone: the price changes while the name stays
        // Talk.
        g.update("gdb1");
        assertEquals("19.9", one("select price from table_goods_info where code=?", "gdb1"));
        assertEquals("Talk", one("select name from table_goods_info where code=?", "gdb1"));
        g.delByGoodsCode("gdb1");
        assertEquals(0, g.selectByCode("gdb1").getCount());

        BillInfoDBManager b = BillInfoDBManager.getInstance(app);
        b.setInfo(new BillInfoBean("n1", "c4403", "1380", 5, "[]", "2026-12", "2026-12-17"));
        b.insert();
        b.setInfo(new BillInfoBean(null, null, null, 0, null, null, null));
        b.updateByNo("n1");
        // The all-null bean's number 0 is written to state, while pid, a null, keeps its old
        // value.
        assertEquals("0", one("select state from table_bill_info where no=?", "n1"));
        assertEquals("c4403", one("select pid from table_bill_info where no=?", "n1"));
        b.delByBillNo("n1");
        assertEquals(0, b.selectByNo("n1").getCount());

        ProfileDBManager p = ProfileDBManager.getInstance(app);
        ProfileBean bean = new ProfileBean();
        bean.setPid("c4403");
        bean.setVip(1);
        bean.setTel("139");
        p.updateDB(bean);
        bean.setTel("137");
        bean.setVip(0);
        bean.setCmd(2);
        // updateDB both inserts and updates by pid; query gives null for a pid never stored.
        p.updateDB(bean);
        ProfileBean read = p.query("c4403");
        assertEquals("137", read.getTel());
        assertEquals(0, read.getVip());
        assertEquals(2, read.getCmd());
        assertNull(p.query("c4404"));
    }

    @Test
    public void userInfoRows() {
        UserInfo u = new UserInfo();
        u.setName("Mum");
        u.seteMail("m@x.cn");
        UserInfoManager m = new UserInfoManager.Builder(app).build();
        assertFalse(m.isUserInfoExist("1380@a"));
        m.setUserInfo(u).insert("1380@a");
        u.setName("Mother");
        m.setUserInfo(u).update("1380@a");
        // A second manager built separately reads what the first one wrote.
        UserInfo read = new UserInfoManager.Builder(app).build().queryUserInfo("1380@a");
        assertEquals("Mother", read.getName());
        assertEquals("m@x.cn", read.geteMail());
        assertNull(m.queryUserInfo("1390@a"));
    }

    @Test
    public void timelineRows() {
        TimeLineDBManager m = TimeLineDBManager.getInstance(app);
        TimeLineBean text = new TimeLineBean();
        text.setCmd("hello_lt");
        text.setText("hi");
        text.setTs(200);
        m.insert("c4403", text);
        TimeLineBean rec = new TimeLineBean();
        rec.setCmd("record");
        rec.setToken("77");
        rec.setTs(100);
        m.insert("c4403", rec);
        text.setToken("88");
        m.updateTextMessage("c4403", text);
        rec.setFn("a.amr");
        rec.setTs(150);
        // The record's update sets its file name and moves its ts from 100 to 150.
        m.updateDownloadRcordMessage("c4403", rec);
        List<TimeLineBean> all = m.query("c4403");
        assertEquals(2, all.size());
        // The record comes back first and the text message second.
        assertEquals("a.amr", all.get(0).getFn());
        assertEquals("hi", all.get(1).getText());
        assertEquals("88", all.get(1).getToken());
        // searchFn finds the record by its token, 77.
        assertEquals("a.amr", m.searchFn("c4403", "77", app).getFn());
        m.delete("c4403", text);
        assertEquals(1, m.query("c4403").size());
        // A device with no rows gives an empty list, not null.
        assertTrue(m.query("c4404").isEmpty());
    }

    @Test
    public void monitorLogRows() {
        StoreMonitorLog log = StoreMonitorLog.getInstance(app);
        log.storeLocationDataToRemoteMonitor("c4403", 5, 1000, "A st", null, null, null, false, false, null, "normal_loc");
        log.storeLocationDataToRemoteMonitor("c4404", 5, 1000, "D st", null, null, null, false, false, null, "normal_loc");
        log.storeLocationDataToRemoteMonitor("c4403", 5, 1000, "B st", null, null, null, false, false, null, "normal_loc");
        log.storeLocationDataToRemoteMonitor("c4403", 6, 1000, "C st", null, null, null, false, false, null, "unbind");
        // Of three stores for c4403, only one row is left, and the tk 5 row holds the later
        // address B st; c4404's row is untouched.
        assertEquals("1", one("select count(*) from remote_monitor_msg_table where did=?", "c4403"));
        assertEquals("B st", one("select address from remote_monitor_msg_table where tk=5"));
        assertEquals("D st", one("select address from remote_monitor_msg_table where did=?", "c4404"));
    }

    /** The safe zones DownloadGeofenceAsync writes: stored, replaced, and dropped when the server no longer has them. */
    @Test
    public void safeZoneRows() throws Exception {
        signedIn("13800000001", "pw1");
        followed(app, "c4402", "k9", "13900000009");
        // Selects c4402 as the current device before any download runs.
        BearApplication.deviceId = "c4402";
        CssServer.setZone("c4402", "1", zone("School", 300));
        CssServer.setZone("c4402", "2", zone("Home", 200));
        load();
        assertEquals("2", one("select count(*) from safe_zone_table where id_device=?", "c4402"));
        CssServer.setZone("c4402", "1", zone("School", 500));
        // A null zone takes zone 2 off the server, so the second load must drop its row and raise
        // zone 1's radius to 500.
        CssServer.setZone("c4402", "2", null);
        load();
        assertEquals("1", one("select count(*) from safe_zone_table where id_device=?", "c4402"));
        assertEquals("500", one("select radius from safe_zone_table where geofenceid=?", "1"));
    }

    private static String zone(String alias, int radius) throws Exception {
        return new JSONObject().put("alias", alias).put("addr", "x").put("days", 1111100).put("in_ts", 480)
                .put("out_ts", 960).put("latitude", 39.9).put("longitude", 116.4).put("radius", radius).toString();
    }

    /**
     * The listener's status stays 0 until the task reports, so until waits for any result, then
     * the status must be 200.
     */
    private void load() throws Exception {
        final int[] st = {0};
        new DownloadGeofenceAsync(Robolectric.buildActivity(Activity.class).setup().get(), new OnGetGeoResultListener() {
            public void onResult(int status, ArrayList<GeofenceBean> list) {
                st[0] = status;
            }
        }).execute();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return st[0] != 0;
            }
        });
        assertEquals(200, st[0]);
    }
}
