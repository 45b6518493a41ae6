/*
 * Shows one server location point on the map: a marker with title and message, a circle for its
 * range, and a text line with the time, source and message. Callers build the launch intent with
 * mapIntent, which converts the point once through latLng. onCreate reads the extras back and
 * draws them. The track screen also uses latLng to place its points.
 */
package linktop.bw.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.example.kidproject.R;

import org.json.JSONObject;

import utils.common.ConvertUtil;
import utils.common.GpsCorrect;

/**
 * 系统消息（围栏、低电等）的位置：点、范围圈、时间与内容。
 */
public class LogsSysMapsActivity extends MapScreenActivity {
    /**
     * Indexed by a point's from value. Index 0 is blank, and onCreate shows no source text for
     * values outside 1 to 4.
     */
    public static final String[] FROM = {"", "GPS定位", "WiFi定位", "混合定位", "基站定位"};

    /** 服务器定位点（timestamp, from, range, latitude, longitude）的地图坐标，GPS点需纠偏 */
    public static LatLng latLng(JSONObject point) {
        double lat = point.optDouble("latitude"), lng = point.optDouble("longitude");
        // Only from 1 (GPS) points go through GpsCorrect; points from other sources are used as
        // given.
        if (point.optInt("from") == 1) {
            double[] arr = new GpsCorrect().transform(lat, lng);
            lat = arr[0];
            lng = arr[1];
        }
        return new LatLng(lat, lng);
    }

    public static Intent mapIntent(Context context, JSONObject point, String title, String message) {
        // Coordinates are converted here, so the map screen draws the extras unchanged, and range
        // becomes the circle radius in metres.
        LatLng latLng = latLng(point);
        return new Intent(context, LogsSysMapsActivity.class).putExtra("lat", latLng.latitude)
                .putExtra("lng", latLng.longitude).putExtra("radius", point.optInt("range"))
                .putExtra("from", point.optInt("from")).putExtra("time", point.optLong("timestamp"))
                .putExtra("title", title).putExtra("message", message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        int from = intent.getIntExtra("from", 0);
        AMap aMap = initMap(savedInstanceState, title);
        findViewById(R.id.sb_lv).setVisibility(View.GONE);
        // A missing extra defaults to 0, which would place the marker at 0,0.
        LatLng latLng = new LatLng(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lng", 0));
        aMap.addMarker(new MarkerOptions().position(latLng).title(title).snippet(message)).showInfoWindow();
        aMap.addCircle(new CircleOptions().center(latLng).radius(intent.getIntExtra("radius", 0))
                .strokeColor(Color.parseColor("#1E88E5")).fillColor(Color.parseColor("#331E88E5")).strokeWidth(2));
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        ((TextView) findViewById(R.id.sb_tv_info)).setText(ConvertUtil.convertToT(intent.getLongExtra("time", 0))
                + "  " + (from > 0 && from < FROM.length ? FROM[from] : "") + "\n" + message);
    }
}
