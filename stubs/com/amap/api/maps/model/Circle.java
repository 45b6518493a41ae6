// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model.Circle).
package com.amap.api.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> onMap;
    private final CircleOptions options;

    public Circle(List<Circle> onMap, CircleOptions options) {
        this.onMap = onMap;
        this.options = options;
    }

    public void remove() { onMap.remove(this); }
    public LatLng getCenter() { return options.center; }
    public double getRadius() { return options.radius; }
}
