// Stand-in for the AMap search SDK (com.amap.api.services.geocoder.GeocodeSearch): answers reverse geocoding
// offline with an address built from the asked coordinates.
package com.amap.api.services.geocoder;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.Locale;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int code);

        void onGeocodeSearched(GeocodeResult result, int code);
    }

    public GeocodeSearch(Context context) {
    }

    public final RegeocodeAddress getFromLocation(RegeocodeQuery q) throws AMapException {
        LatLonPoint p = q == null ? null : q.getPoint();
        if (p == null || Math.abs(p.getLatitude()) > 90 || Math.abs(p.getLongitude()) > 180) {
            throw new AMapException("无效的参数 - IllegalArgumentException", AMapException.CODE_AMAP_INVALID_PARAMS);
        }
        RegeocodeAddress a = new RegeocodeAddress();
        a.setFormatAddress(String.format(Locale.US, "%s%.5f, %s%.5f",
                p.getLatitude() < 0 ? "S" : "N", Math.abs(p.getLatitude()),
                p.getLongitude() < 0 ? "W" : "E", Math.abs(p.getLongitude())));
        return a;
    }
}
