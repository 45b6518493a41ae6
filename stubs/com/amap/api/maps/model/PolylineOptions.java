// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model.PolylineOptions).
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<LatLng>();

    public PolylineOptions addAll(Iterable<LatLng> ps) {
        for (LatLng p : ps) points.add(p);
        return this;
    }
}
