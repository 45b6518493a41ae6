// Stand-in for the AMap location SDK (com.amap.api.location.AMapLocationClient): reports the location set with
// setLastKnownLocation, else the device's newest LocationManager last known fix, every option interval.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private static Location lastKnown;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;
    /**
     * Each tick reports whatever getLastKnownLocation gives, including a fix-less AMapLocation
     * with an error code, instead of the fresh positioning the SDK performs. The started check
     * drops a tick already queued when stopLocation runs.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            AMapLocation loc = getLastKnownLocation();
            if (listener != null) listener.onLocationChanged(loc);
            if (started && !option.isOnceLocation()) handler.postDelayed(this, option.getInterval());
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Sets the position every client reports from now on (null: back to the device's LocationManager). */
    public static void setLastKnownLocation(Location location) {
        lastKnown = location;
    }

    public void setLocationListener(AMapLocationListener l) { listener = l; }

    public void setLocationOption(AMapLocationClientOption o) { option = o; }

    public void startLocation() {
        started = true;
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(tick);
    }

    public boolean isStarted() { return started; }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    public AMapLocation getLastKnownLocation() {
        Location l = lastKnown;
        int error = 13;
        if (l == null) {
            try {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                for (String p : lm.getProviders(true)) {
                    Location c = lm.getLastKnownLocation(p);
                    if (c != null && (l == null || c.getTime() > l.getTime())) l = c;
                }
            } catch (SecurityException e) {
                error = 12;
            }
        }
        if (l != null) return new AMapLocation(l);
        AMapLocation none = new AMapLocation("lbs");
        none.setErrorCode(error);
        return none;
    }
}
