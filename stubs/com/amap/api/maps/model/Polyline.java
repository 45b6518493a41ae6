// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model.Polyline).
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() { return new ArrayList<LatLng>(options.points); }
}
