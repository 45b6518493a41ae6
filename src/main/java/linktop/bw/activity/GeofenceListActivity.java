/*
 * Fetches the current watch's safe zones and shows them on the map and in the list below it.
 * onCreate lays out the map and starts the download. onResult then draws a marker and a circle for
 * each zone, builds one row per zone in the same order, and updates the status line. The zones
 * field holds the last result, so a row tap can move the camera to the matching zone.
 */
package linktop.bw.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.example.kidproject.R;

import java.util.ArrayList;

import utils.common.ConvertUtil;
import utils.interfaces.OnGetGeoResultListener;
import utils.nets.DownloadGeofenceAsync;
import utils.objects.GeofenceBean;

/**
 * 电子围栏：从服务器取当前手表的安全区域，列表并画在地图上。
 */
public class GeofenceListActivity extends MapScreenActivity implements OnGetGeoResultListener {
    private AMap aMap;
    /**
     * Empty until onResult replaces it; list positions index into it.
     */
    private ArrayList<GeofenceBean> zones = new ArrayList<GeofenceBean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aMap = initMap(savedInstanceState, "电子围栏");
        ((TextView) findViewById(R.id.sb_tv_info)).setText("安全区域加载中...");
        ((ListView) findViewById(R.id.sb_lv)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GeofenceBean zone = zones.get(position);
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(zone.getLatitude(), zone.getLongitude()), 16));
            }
        });
        new DownloadGeofenceAsync(this, this).execute();
    }

    @Override
    public void onResult(int status, ArrayList<GeofenceBean> list) {
        // The result can arrive after the user has left, so a finishing screen skips all map and
        // view updates.
        if (isFinishing()) return;
        zones = list;
        ArrayList<String> rows = new ArrayList<String>();
        for (GeofenceBean zone : list) {
            LatLng latLng = new LatLng(zone.getLatitude(), zone.getLongitude());
            aMap.addMarker(new MarkerOptions().position(latLng).title(zone.getGeofenceName()).snippet(zone.getGeofenceAddr()));
            // The radius is the zone radius in metres. The fill is the stroke colour with a low
            // alpha byte, so the map under it stays visible.
            aMap.addCircle(new CircleOptions().center(latLng).radius(zone.getRadius())
                    .strokeColor(Color.parseColor("#43A047")).fillColor(Color.parseColor("#3343A047")).strokeWidth(2));
            // Each row has three lines: name with radius in metres, address, and the working days
            // from num2day.
            rows.add(zone.getGeofenceName() + "（半径" + zone.getRadius() + "米）\n" + zone.getGeofenceAddr()
                    + "\n" + ConvertUtil.num2day(this, zone.getWorkDay()));
        }
        ((ListView) findViewById(R.id.sb_lv)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        // Status 200 gives either a count or the empty hint. Any other status is passed into the
        // failure string's format.
        String info = status == 200 ? (list.isEmpty() ? "尚未设置安全区域" : "共 " + list.size() + " 个安全区域")
                : String.format(getString(R.string.get_geo_list_fail), status);
        ((TextView) findViewById(R.id.sb_tv_info)).setText(info);
        // Zoom 15 on the first zone gives an overview, while a row tap zooms closer, to 16.
        if (!list.isEmpty())
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(list.get(0).getLatitude(), list.get(0).getLongitude()), 15));
    }
}
