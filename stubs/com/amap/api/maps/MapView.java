// Stand-in for the AMap 3D map SDK (com.amap.api.maps.MapView): a plain FrameLayout holding an AMap, no tiles drawn.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.amap.api.maps.model.LatLng;

public class MapView extends FrameLayout {
    private static final String KEY = "com.amap.api.maps.camera";
    private AMap map;
    private boolean resumed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        if (map == null) map = new AMap();
        return map;
    }

    /** Restores the camera saved by onSaveInstanceState. */
    public void onCreate(Bundle b) {
        double[] c = b == null ? null : b.getDoubleArray(KEY);
        if (c != null) getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(c[0], c[1]), (float) c[2]));
    }

    public void onResume() {
        resumed = true;
        if (map != null) map.activateSource();
    }
    public void onPause() { resumed = false; }
    public boolean isResumed() { return resumed; }

    public void onDestroy() {
        resumed = false;
        if (map != null) map.onDestroy();
    }

    public void onSaveInstanceState(Bundle b) {
        if (map == null || b == null) return;
        com.amap.api.maps.model.CameraPosition p = map.getCameraPosition();
        b.putDoubleArray(KEY, new double[]{p.target.latitude, p.target.longitude, p.zoom});
    }
}
