/*
 * Runs on the timer thread, so the blocking HTTP call and the synchronous reverse geocode happen
 * off the UI thread, and results reach the UI through the handler. Each run posts exactly one
 * message, a location or an error code. A fix is posted even when geocoding fails, in which case
 * it keeps the server's address and search stays false.
 */
package utils.objects.loc;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.zendatro.API.CSSResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.TimerTask;

import utils.common.Config;
import utils.common.GpsCorrect;
import utils.nets.HttpUtils;
import utils.objects.LocBean;

/**
 * Periodic task (on CmdTimer) that asks the server for the watch's last location, corrects a GPS
 * fix, reverse-geocodes it and posts it to the handler as what -77 with a LocBean. A network
 * failure posts -1, any other failure -12.
 */
public class LocTimers extends TimerTask {
	private static final int GET_LOC = -77;
	private final Context context;
	private final Handler handler;
	private final String deviceId;
	private final GeocodeSearch geocodeSearch;

	public LocTimers(Context context, Handler handler, String deviceId, GeocodeSearch geocodeSearch) {
		this.context = context;
		this.handler = handler;
		this.deviceId = deviceId;
		this.geocodeSearch = geocodeSearch;
	}

	@Override
	public void run() {
		CSSResult<Integer, String> result = HttpUtils.newInstance(context).getGPSLoc(deviceId, true);
		int status = result.getStatus();
		String resp = result.getResp();
		// A 200 with an empty body falls through to the error post and, since its status is not
		// -1, reports otherError.
		if (status == 200 && !TextUtils.isEmpty(resp)) {
			try {
				JSONObject obj = new JSONObject(resp);
				int from = obj.optInt("from");
				double lat = obj.optDouble("latitude");
				double lng = obj.optDouble("longitude");
				// Only GPS fixes are corrected; WiFi, mixed and cell fixes keep the server's
				// coordinates.
				if (from == 1) {// 坐标纠偏
					double[] arr = new GpsCorrect().transform(lat, lng);
					lat = arr[0];
					lng = arr[1];
				}
				LocBean loc = new LocBean(obj.optLong("timestamp"), lng, lat, obj.optInt("battery"),
						obj.optString("addr"), from, obj.optInt("range"), deviceId, obj.optString("cmd"));
				loc.setToken(obj.optString("token"));
				if (geocodeSearch != null) {
					try {
						RegeocodeAddress address = geocodeSearch.getFromLocation(
								new RegeocodeQuery(new LatLonPoint(lat, lng), 50, GeocodeSearch.AMAP));
						if (address != null) {
							loc.setAddress(address.getFormatAddress());
							loc.setSearch(true);
						}
					} catch (AMapException e) {
						e.printStackTrace();
					}
				}
				handler.obtainMessage(GET_LOC, loc).sendToTarget();
				// Returning here means the error post below runs only when no location was sent.
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Only a -1 status passes through unchanged; for example, a 500 reply or a 200 body that
		// fails to parse both post otherError.
		handler.sendEmptyMessage(status == -1 ? -1 : Config.otherError);
	}
}
