// Stand-in for the AMap 3D map SDK (com.amap.api.maps.UiSettings).
package com.amap.api.maps;

public final class UiSettings {
    private boolean zoomControls = true;
    private boolean myLocationButton;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean b) { zoomControls = b; }
    public boolean isZoomControlsEnabled() { return zoomControls; }
    public void setMyLocationButtonEnabled(boolean b) { myLocationButton = b; }
    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
}
