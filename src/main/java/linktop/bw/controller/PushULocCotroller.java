/*
 * Collects real-time location pushes for one device token at a time and forwards them in batches.
 * A single lazily created instance works with static state: tk, the token of the current batch,
 * and array, that batch's raw location objects. Each insertMsg starts a DataThread, whose
 * constructor picks or resets the batch on the calling thread. run() then fetches the location,
 * corrects and geocodes it, appends it to the batch, stores the batch to the remote monitor once
 * it holds more than three points, and shows the location.
 */
package linktop.bw.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.zendatro.API.CSSResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.common.GpsCorrect;
import utils.common.LogUtils;
import utils.db.StoreMonitorLog;
import utils.nets.HttpUtils;
import utils.objects.LocBean;
import utils.objects.PushMsgContent;

/**
 * 
 * 实时定位的推送数据管理类
 *
 */
public class PushULocCotroller extends PushController {
	static String tk;
	private static JSONArray array;
	static PushULocCotroller pushULocCotroller;
	static long oldTime;
	private GeocodeSearch geocodeSearch;
	private static final int starttimer = 0;
	/**
	 * The handler is created when the class loads, so it binds to that thread's Looper. The
	 * no-argument Handler constructor throws if that thread has no Looper.
	 */
	static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case starttimer:
				oldTime = System.currentTimeMillis();
				// Each starttimer message stamps oldTime and posts itself again 8000 ms later, so
				// after getInstance the loop repeats every eight seconds.
				handler.sendEmptyMessageDelayed(starttimer, 8 * 1000);
				break;
			}
		}
	};

	private PushULocCotroller() {

	}

	public static PushULocCotroller getInstance() {
		// Only the first call creates the instance, starts the timer loop and resets tk and array.
		// Later calls return the same object.
		if (pushULocCotroller == null) {
			pushULocCotroller = new PushULocCotroller();
			oldTime = System.currentTimeMillis();
			handler.sendEmptyMessage(starttimer);
			tk = null;
			array = new JSONArray();
		}
		return pushULocCotroller;
	}

	public void insertMsg(Context context, PushMsgContent pushMsgContent,
                          GeocodeSearch geocodeSearch) {
		// Stored on the shared instance and read when each thread geocodes, so threads that are
		// still running use the latest value passed here.
		this.geocodeSearch = geocodeSearch;
		Runnable thread = new DataThread(context, pushMsgContent);
		Thread t = new Thread(thread);
		t.start();
	}

	class DataThread implements Runnable {
		private final Context context;

		private String id;
		private String operation;
		private String token;
		private final JSONArray batch;

		private String time_str = "timestamp";
		private String jingdu_str = "longitude";
		private String weidu_str = "latitude";

		private String signal_str = "from";

		private String range_str = "range";

		private String bat = "battery";

		public DataThread(Context context, PushMsgContent pushMsgContent) {
			this.context = context;
			this.id = pushMsgContent.getId();
			this.token = pushMsgContent.getTk();
			// Runs on the caller's thread before run(). A different token starts a fresh array, so
			// the batch only holds points for one token; this thread keeps its token's array.
			if (tk == null || !tk.equals(token)) {
				array = new JSONArray();
			}
			tk = token;
			batch = array;

			this.operation = pushMsgContent.getOperation();
			LogUtils.wtf("--------------PushULocCotroller", "DataThread-----------------");
		}

		@Override
		public void run() {
			CSSResult<Integer, String> locJson = HttpUtils.newInstance(context)
					.getGPSLoc(id, true);
			Integer status = locJson.getStatus();
			String resp = locJson.getResp();
			// A non-200 status or an empty body ends the thread without storing or showing
			// anything.
			if (200 == status.intValue()
					&& !TextUtils.isEmpty(resp)) {
				try {
					JSONObject obj = new JSONObject(resp);

					int timeTamp = obj.optInt(time_str);
					int signalType = obj.optInt(signal_str);
					int range = obj.optInt(range_str);
					double lng = obj.optDouble(jingdu_str);
					double lat = obj.optDouble(weidu_str);
					String addr = obj.optString("addr");
					int battery = obj.optInt(bat);
					LatLonPoint llpoint = null;
					// Only signalType 1 coordinates are converted by GpsCorrect. The converted
					// pair is used both for geocoding and for the bean.
					if (signalType == 1) {
						double[] arr = new GpsCorrect().transform(lat, lng);
						llpoint = new LatLonPoint(arr[0], arr[1]);
						lng = arr[1];
						lat = arr[0];
					} else {
						llpoint = new LatLonPoint(lat, lng);
					}
					LocBean locBean = new LocBean(timeTamp, lng, lat, battery,
							addr, signalType, range, id);
					String searchadr = searchAdr(geocodeSearch, llpoint);
					if (searchadr != null) {
						locBean.setAddress(searchadr);
						locBean.setSearch(true);
					}
					// Threads that share one token's batch append and store one at a time.
					// Example: the fourth point makes the length 4, which is more than 3, so all
					// four are stored. Every later point stores the whole, growing array again.
					synchronized (batch) {
					batch.put(obj);
					if (batch.length() > 3) {
						StoreMonitorLog.getInstance(context)
								.storeLocationDataToRemoteMonitor(id, Integer.valueOf(token),
                                        locBean.getTimestamp(),
                                        locBean.getAddress(),
                                        "gps_loc", null, null,
                                        false, true, batch, operation);
					}
					}

					// Runs outside the lock and for every point, including the first three, which
					// are not stored yet.
					showMsg(locBean, context, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}
	}
}
