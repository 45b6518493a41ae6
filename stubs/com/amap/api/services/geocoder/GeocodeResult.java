// Stand-in for the AMap search SDK (com.amap.api.services.geocoder.GeocodeResult); the app only names the type.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
