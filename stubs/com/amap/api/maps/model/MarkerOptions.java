// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model.MarkerOptions).
package com.amap.api.maps.model;

public final class MarkerOptions {
    LatLng position;
    float anchorU = 0.5f, anchorV = 1f;
    boolean draggable;
    String title, snippet;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng p) { position = p; return this; }
    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
    public MarkerOptions draggable(boolean d) { draggable = d; return this; }
    public MarkerOptions title(String t) { title = t; return this; }
    public MarkerOptions snippet(String s) { snippet = s; return this; }
    public MarkerOptions icon(BitmapDescriptor i) { icon = i; return this; }
}
