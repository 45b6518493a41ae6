/*
 * Fetches the device's safe zones from the server off the UI thread, then parses them on the UI
 * thread, stores each one in the local geofence table and reports them to the listener.
 * doInBackground requests the zones for BearApplication.deviceId. onPostExecute turns the status
 * into either a toast or a parsed list. getListFromJSON builds GeofenceBean objects, writes each
 * through addToDatabases, then deletes local rows for that device whose ids the server no longer
 * returned. The activity must stay valid until onPostExecute, since the toasts, string lookups and
 * database builders all use it.
 */
package utils.nets;

import android.app.Activity;
import android.os.AsyncTask;

import com.example.kidproject.R;
import com.zendatro.API.CSSResult;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import linktop.bw.activity.BearApplication;
import linktop.bw.uis.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.LogUtils;
import utils.db.Geofence;
import utils.interfaces.OnGetGeoResultListener;
import utils.objects.GeofenceBean;

/**
 * 获取服务器上的安全区域
 */
public class DownloadGeofenceAsync extends AsyncTask<String, Void, CSSResult<Integer, String>> {
	private Activity activity;
	private OnGetGeoResultListener resultListener;

	public DownloadGeofenceAsync(Activity activity,OnGetGeoResultListener resultListener) {
		this.activity = activity;
		this.resultListener = resultListener;
	}

	@Override
	protected CSSResult<Integer, String> doInBackground(String... params) {
		CSSResult<Integer, String> result = HttpUtils.newInstance(
				activity.getApplicationContext()).getSafeZone(BearApplication.deviceId);
		System.out.println("respone:"+result.getResp());
		return result;
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		super.onPostExecute(result);
		// Stays empty unless the status is 200, so the listener receives an empty list on a
		// network failure (-1) or on any other error status.
		ArrayList<GeofenceBean>dataList=new ArrayList<>();

		switch (result.getStatus()) {
		case -1:
			ToastUtil.show(activity,R.string.check_net);
			break;
		case 200:
			dataList=getListFromJSON(result.getResp());
			break;
		default:
			// Any status other than -1 and 200 is filled into the failure text; for example, a 500
			// response shows the get_geo_list_fail message with 500 in it.
			ToastUtil.show(
					activity,
					String.format(
							activity.getString(R.string.get_geo_list_fail),
							result.getStatus()));
			break;
		}
		if(resultListener!=null){
			resultListener.onResult(result.getStatus(), dataList);
		}
	}

	private ArrayList<GeofenceBean> getListFromJSON(String body) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		ArrayList<GeofenceBean>dataList=new ArrayList<>();
		// A null or "{}" body yields an empty list and leaves the local table untouched, because
		// no delete runs in that case.
		if (body == null || "{}".equals(body)) {

		} else {
			try {
				JSONObject jsonObject = new JSONObject(body);
				Iterator<String> keys = jsonObject.keys();
				while (keys.hasNext()) {
					String tempKey = keys.next();
					// Each top-level key is a geofence id, and its object holds the zone fields
					// under "p".
					int id = Integer.valueOf(tempKey);
					list.add(id);

					JSONObject tempObject = jsonObject.optJSONObject(tempKey);
					JSONObject p = tempObject.optJSONObject("p");
					// An encoding failure skips only this zone. A JSONException ends the whole
					// loop, and the ids collected so far still drive the delete below.
					try {
						String addr = new String(p.optString("addr").getBytes(),
								"UTF-8");

						String alias = new String(p.optString("alias")
								.getBytes(), "UTF-8");
						int day = p.optInt("days");
						int in_ts=p.optInt("in_ts");
						double lat=p.optDouble("latitude");
						double lng=p.optDouble("longitude");
						int out_ts=p.optInt("out_ts");
						int radius=p.optInt("radius");
						GeofenceBean geofence=new GeofenceBean(BearApplication.deviceId, id, alias, addr, lat, lng, in_ts, out_ts, day, radius,6);
						// Each zone is written to the database before it is added to the returned
						// list.
						addToDatabases(geofence);
						dataList.add(geofence);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Removes this device's stored zones whose id is not among the server's keys; ids 3
			// and 7 give a condition of the form "(geofenceid!=3 and geofenceid!=7)".
			if (list.size() > 0) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("delete from "
						+ "safe_zone_table"
						+ " where id_device='" + BearApplication.deviceId + "' and (geofenceid!=");
				for (int i = 0; i < list.size(); i++) {
					buffer.append(list.get(i));
					if (i + 1 != list.size()) {
						buffer.append(" and geofenceid!=");
					} else {
						buffer.append(")");
					}
				}
				String sql=buffer.toString();
				LogUtils.e(" ", "safezone sql:" + sql);
				new Geofence.Builder(activity).build().execSql(sql);
			}
		}
		return dataList;
	}
	
	/**
	 * Copies every bean field into a new builder and inserts it as one row for the current device.
	 */
	private void addToDatabases(GeofenceBean geofenceBean) {
		new Geofence.Builder(activity).devID(BearApplication.deviceId)
				.geofenceID(geofenceBean.getGeofenceID())
				.safeLevel(geofenceBean.getSafeLevel())
				.longitude(geofenceBean.getLongitude())
				.latitude(geofenceBean.getLatitude())
				.radius(geofenceBean.getRadius())
				.geofenceAddr(geofenceBean.getGeofenceAddr())
				.workDay(geofenceBean.getWorkDay())
				.enterTime(geofenceBean.getEnterTime())
				.leaveTime(geofenceBean.getLeaveTime())
				.geofenceName(geofenceBean.getGeofenceName()).build().insert();
	}
}
