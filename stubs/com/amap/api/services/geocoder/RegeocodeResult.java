// Stand-in for the AMap search SDK (com.amap.api.services.geocoder.RegeocodeResult); the app only names the type.
package com.amap.api.services.geocoder;

public class RegeocodeResult {
}
