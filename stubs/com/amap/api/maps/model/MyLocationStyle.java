// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model.MyLocationStyle).
package com.amap.api.maps.model;

public class MyLocationStyle {
    private BitmapDescriptor icon;
    private int radiusFillColor, strokeColor;

    public MyLocationStyle myLocationIcon(BitmapDescriptor i) { icon = i; return this; }
    public MyLocationStyle radiusFillColor(int c) { radiusFillColor = c; return this; }
    public MyLocationStyle strokeColor(int c) { strokeColor = c; return this; }
    public BitmapDescriptor getMyLocationIcon() { return icon; }
    public int getRadiusFillColor() { return radiusFillColor; }
    public int getStrokeColor() { return strokeColor; }
}
