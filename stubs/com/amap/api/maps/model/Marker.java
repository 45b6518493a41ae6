// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model.Marker): showing the info window asks the map's InfoWindowAdapter for its view.
package com.amap.api.maps.model;

import android.view.View;

import com.amap.api.maps.AMap;

public final class Marker {
    private final AMap map;
    private final MarkerOptions options;
    private View infoWindow;
    private boolean shown;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() { return options.position; }
    public String getTitle() { return options.title; }
    public String getSnippet() { return options.snippet; }
    public BitmapDescriptor getIcon() { return options.icon; }

    public void showInfoWindow() {
        AMap.InfoWindowAdapter a = map.getInfoWindowAdapter();
        infoWindow = a == null ? null : a.getInfoWindow(this);
        if (a != null && infoWindow == null) infoWindow = a.getInfoContents(this);
        shown = true;
    }

    public void hideInfoWindow() { infoWindow = null; shown = false; }
    public boolean isInfoWindowShown() { return shown; }
    /** The view the adapter gave for the open info window (null when closed or without adapter views). */
    public View getInfoWindowView() { return infoWindow; }
}
