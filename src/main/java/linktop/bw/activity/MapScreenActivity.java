/*
 * Base for map screens. initMap sets the shared map layout, the back button and the title, then
 * returns the map, and each lifecycle override forwards its step to the MapView. Subclasses must
 * call initMap in onCreate, because mapView is set only there and the later callbacks use it.
 */
package linktop.bw.activity;

import android.os.Bundle;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.example.kidproject.R;

/**
 * 地图页（sb_activity_map）：返回键、标题和地图，地图随页面的生命周期。
 */
public abstract class MapScreenActivity extends BaseActivity {
    private MapView mapView;

    /** Lays out the map screen with its title; returns its map. */
    protected AMap initMap(Bundle savedInstanceState, String title) {
        setContentLayout(R.layout.sb_activity_map);
        setToolbar(-1, -11, "default", getDefualtClickListener(this));
        setToolbar(0, 0, title, null);
        mapView = (MapView) findViewById(R.id.sb_map);
        // The saved state is handed to the MapView so it can restore itself.
        mapView.onCreate(savedInstanceState);
        return mapView.getMap();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
