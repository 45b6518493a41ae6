/*
 * Plots the current watch's past positions on the map and lists them. Points come from the
 * gpsArray JSON of each stored trip-log record, newest record first. If there are none, the last
 * known location from preferences is shown instead. The points list and the rows grow together, so
 * a row tap moves the camera to the matching point, and the optional polyline joins the points in
 * that order.
 */
package linktop.bw.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.example.kidproject.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import utils.common.ConvertUtil;
import utils.common.SPUtils;
import utils.db.SQLiteDBHelper;

/**
 * 轨迹：当前手表以往的位置（出行日志中存下的定位点，及最近一次定位）标在地图上。
 */
public class HistoryActivity extends MapScreenActivity {
    private AMap aMap;
    private ArrayList<LatLng> points = new ArrayList<LatLng>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aMap = initMap(savedInstanceState, getString(R.string.track));
        String pid = BearApplication.deviceId;
        ArrayList<String> rows = new ArrayList<String>();
        // Only this watch's records are read, with the newest dateTime first.
        Cursor c = SQLiteDBHelper.getInstance(this).rawQuery(
                "select gpsArray,address from remote_monitor_msg_table where did=? order by dateTime desc",
                new String[]{pid});
        while (c.moveToNext()) {
            try {
                JSONArray array = new JSONArray(c.getString(0));
                // Each array is walked from its end, so within a record the last stored point is
                // added first.
                for (int i = array.length() - 1; i >= 0; i--) {
                    JSONObject point = array.getJSONObject(i);
                    String time = ConvertUtil.convertToT(point.optLong("timestamp"));
                    // A point without its own addr falls back to the record's address column,
                    // unless that column is null.
                    String addr = point.optString("addr").isEmpty() && !c.isNull(1) ? c.getString(1) : point.optString("addr");
                    LatLng latLng = LogsSysMapsActivity.latLng(point);
                    aMap.addMarker(new MarkerOptions().position(latLng).title(time).snippet(addr));
                    points.add(latLng);
                    rows.add(time + "\n" + addr);
                }
            } catch (Exception e) {
                // 没有定位点的记录（如仅录音）
            }
        }
        c.close();
        String lastLoc = SPUtils.getLocINFO(this, pid);
        // The value is stored as "lat:lng", and anything that does not split into exactly two
        // parts is ignored. For example, "22.5:113.9" gives one marker at that place.
        String[] last = lastLoc == null ? new String[0] : lastLoc.split(":");
        // The fallback is used only when no log point was found.
        if (points.isEmpty() && last.length == 2) {
            LatLng latLng = new LatLng(Double.valueOf(last[0]), Double.valueOf(last[1]));
            aMap.addMarker(new MarkerOptions().position(latLng).title("最近位置"));
            points.add(latLng);
            rows.add("最近位置");
        }
        // Drawing the line depends on a user preference, and it joins the points in list order.
        if (SPUtils.getHasLine(this)) aMap.addPolyline(new PolylineOptions().addAll(points));
        ((TextView) findViewById(R.id.sb_tv_info)).setText(points.isEmpty() ? "暂无轨迹记录" : "共 " + points.size() + " 个位置点");
        // points.get(0) is the first point of the newest record, so the camera opens there.
        if (!points.isEmpty()) aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), 15));
        ListView lv = (ListView) findViewById(R.id.sb_lv);
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(position), 17));
            }
        });
    }
}
