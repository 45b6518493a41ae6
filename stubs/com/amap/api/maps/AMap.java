// Stand-in for the AMap 3D map SDK (com.amap.api.maps.AMap): keeps what the app sets and calls its listeners back.
package com.amap.api.maps;

import android.location.Location;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class AMap {
    public static final int LOCATION_TYPE_LOCATE = 1;

    public interface OnMapClickListener { void onMapClick(LatLng latLng); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface InfoWindowAdapter { View getInfoWindow(Marker marker); View getInfoContents(Marker marker); }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    // The SDK's default camera: Beijing at zoom 10.
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10);
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private int myLocationType = LOCATION_TYPE_LOCATE;
    private MyLocationStyle myLocationStyle;
    private Location myLocation;

    AMap() {
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }
    public void setInfoWindowAdapter(InfoWindowAdapter a) { infoWindowAdapter = a; }
    public InfoWindowAdapter getInfoWindowAdapter() { return infoWindowAdapter; }

    public void moveCamera(CameraUpdate u) { camera = u.apply(camera); }
    /**
     * Unlike the SDK, which animates over time, this moves the camera at once, so the new position
     * can be read right after the call.
     */
    public void animateCamera(CameraUpdate u) { moveCamera(u); }
    public CameraPosition getCameraPosition() { return camera; }

    public Marker addMarker(MarkerOptions o) {
        Marker m = new Marker(this, o);
        markers.add(m);
        return m;
    }

    public Circle addCircle(CircleOptions o) {
        Circle c = new Circle(circles, o);
        circles.add(c);
        return c;
    }

    public Polyline addPolyline(PolylineOptions o) {
        Polyline l = new Polyline(o);
        polylines.add(l);
        return l;
    }

    /** Markers, circles and lines now on the map. */
    public List<Marker> getMapScreenMarkers() { return new ArrayList<Marker>(markers); }
    public List<Circle> getCircles() { return new ArrayList<Circle>(circles); }
    public List<Polyline> getPolylines() { return new ArrayList<Polyline>(polylines); }

    public void clear() {
        for (Marker m : markers) m.hideInfoWindow();
        markers.clear();
        circles.clear();
        polylines.clear();
    }

    public void setLocationSource(LocationSource s) { locationSource = s; }

    /** As in the SDK: enabling the layer activates the location source, disabling deactivates it. */
    public void setMyLocationEnabled(boolean b) {
        if (b == myLocationEnabled) return;
        myLocationEnabled = b;
        if (b) {
            activateSource();
        } else if (locationSource != null) {
            locationSource.deactivate();
        }
    }

    /** Also called when the MapView resumes, as the SDK restarts the location layer then. */
    void activateSource() {
        if (!myLocationEnabled || locationSource == null) return;
        // Fixes are only kept for getMyLocation. Unlike the SDK, nothing is drawn on the map and
        // the camera never follows, whatever the type or style set.
        locationSource.activate(new LocationSource.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location loc) {
                myLocation = loc;
            }
        });
    }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public void setMyLocationType(int t) { myLocationType = t; }
    public int getMyLocationType() { return myLocationType; }
    public void setMyLocationStyle(MyLocationStyle s) { myLocationStyle = s; }
    public MyLocationStyle getMyLocationStyle() { return myLocationStyle; }
    public Location getMyLocation() { return myLocation; }

    /** A tap on the map at latLng, as the view would report it. */
    public void performMapClick(LatLng latLng) {
        if (mapClickListener != null) mapClickListener.onMapClick(latLng);
    }

    /** A tap on a marker: the listener may consume it, otherwise the info window opens. */
    public void performMarkerClick(Marker m) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(m)) m.showInfoWindow();
    }

    public void performInfoWindowClick(Marker m) {
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(m);
    }

    void onDestroy() {
        setMyLocationEnabled(false);
        clear();
    }
}
