/*
 * Stores incoming location and recording events as rows in the local remote_monitor_msg_table,
 * keyed by device id and token. storeLocationDataToRemoteMonitor maps the command type to a
 * localized title and passes the event to storeToDB. storeToDB serializes the GPS array, builds a
 * RemoteMonitorMessage and asks checkLocalData whether a row for the same device and token exists.
 * It inserts a new row if none exists, or updates the existing one, so repeated events with one
 * token keep a single row.
 */
package utils.db;

import android.content.Context;
import android.database.Cursor;

import com.example.kidproject.R;

import linktop.bw.activity.BearApplication;
import linktop.bw.controller.PushCb;

import org.json.JSONArray;

import utils.common.LogUtils;
import utils.objects.RemoteMonitorMessage;

public class StoreMonitorLog {
	private Context context;
	/**
	 * Shared instance created lazily by getInstance.
	 */
	private static StoreMonitorLog  storeMonitorLog ;
	
	
	
	public StoreMonitorLog(Context context){
		this.context = context;
	}
	
	/**
	 * The context passed on the first call is kept for every later use, and contexts passed later
	 * are ignored.
	 */
	public static StoreMonitorLog getInstance(Context context){
		if (storeMonitorLog == null) {
			
			storeMonitorLog = new StoreMonitorLog(context);
		}
		return storeMonitorLog;
	}

	/**
	 * A null did falls back to BearApplication.deviceId. Only normal_loc, urgent_loc and a record
	 * manifest produce a stored row, and the enum constant chosen also picks the row's title.
	 */
	public void storeLocationDataToRemoteMonitor(String did, int tk, long dt,
			String addr, String op, String fn, String receipt, boolean isDirect, boolean isEmergency,
			JSONArray gpsdata, String cmd_type) {
		LogUtils.e("StoreMonitorl", "start");
		if (did == null){
			did = BearApplication.deviceId;
		}

		LogUtils.e("StoreMonitorl", "cmd_type="+cmd_type);
		
		try {
			// valueOf throws on a null or unknown cmd_type; the catch below then logs and drops the
			// message without storing anything.
			switch (PushCb.valueOf(cmd_type)) {
			case normal_loc:
				LogUtils.e("StoreMonitorl", "normal_loc");
				this.storeToDB(did, tk, null, dt, addr, gpsdata, null,
						context.getString(R.string.loc_normal));
				break;
			case urgent_loc:
				this.storeToDB(did, tk, null, dt, addr, gpsdata, null,
						context.getString(R.string.loc_urgent));
				break;
			// Recordings are stored only when op is exactly record_manifest. This is the only
			// branch that passes the file name and receipt through.
			case record:
				if ("record_manifest".equals(op)) {
				this.storeToDB(did, tk, fn, dt, addr, gpsdata, receipt, context.getString(R.string.record));
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			LogUtils.e("StoreMonitorl", "not stored: " + e);
		}
	}

	private void storeToDB(
			String devid, 
			int server_token, 
			String fn, 
			long timestamp, 
			String addr,
			JSONArray gpsdata, 
			String receipt, 
			String title) {
		// An event with a zero timestamp is dropped without touching the table.
		if (timestamp != 0) {
			// update local
			String jsonArr = "";
			// A null gpsdata makes toString throw, and the catch then stores an empty string
			// instead of failing the call.
			try {
				jsonArr = gpsdata.toString();
			} catch (Exception e) {
				if (gpsdata == null)
					jsonArr = "";
				else
					jsonArr = gpsdata + "";
			}
			
			// logid is always 0 here, so rows differ only by device, token and payload.
			RemoteMonitorMessage monitorMessage = new RemoteMonitorMessage.Builder(
					context, devid).token(server_token).logid(0).audioFile(fn)
					.dateTime(timestamp).address(addr).gpsArray(jsonArr)
					.receipt(receipt).title(title).build();
			
			// True means no row has this device and token yet, so a new row is inserted; otherwise
			// the row matching this device and tk is updated.
			if (checkLocalData(context, server_token, devid)){
				monitorMessage.insert();
			} else {
				monitorMessage.update("did=? and tk=?", new String[]{devid, server_token + ""});
			}
		}
		
	}
	
	// true when no row for this device and token exists yet
	private boolean checkLocalData(Context context,int tk, String devid) {
		Cursor cur = SQLiteDBHelper.getInstance(context).rawQuery(
				"select * from remote_monitor_msg_table where did = ? and tk=?",
				new String[] { devid, tk + "" });
		
		boolean insert = true;
		// Any count above zero, including duplicates, means the caller updates instead of
		// inserting.
		if (cur.getCount() > 0) {

			insert = false;
		}

		cur.close();
		LogUtils.wtf("getDataRemote  ", " insert " + insert);
		
		return insert;
	}

}
