// Stand-in for the AMap location SDK (com.amap.api.location.AMapLocationClientOption).
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

    private AMapLocationMode mode = AMapLocationMode.Hight_Accuracy;
    private long interval = 2000;
    private boolean onceLocation;

    public AMapLocationClientOption setLocationMode(AMapLocationMode m) { mode = m; return this; }
    public AMapLocationMode getLocationMode() { return mode; }
    public AMapLocationClientOption setInterval(long ms) { interval = ms; return this; }
    public long getInterval() { return interval; }
    public AMapLocationClientOption setOnceLocation(boolean b) { onceLocation = b; return this; }
    public boolean isOnceLocation() { return onceLocation; }
}
