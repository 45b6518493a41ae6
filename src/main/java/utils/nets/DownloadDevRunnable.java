/*
 * Loads one device's settings, refreshes them from the server when needed, saves them locally and
 * passes them to a listener. run reads the local row through selectDataFromDevTable, which also
 * sets insert, and shouldAskServer decides from dataLocal and the shared infoDownloadFlag map
 * whether to sync. The packed local data is sent to the server, and any response body replaces it
 * as the JSON source. parseDevInfoJson then fills the fields that build the Device, which is
 * stored as a receipt and as a database row before the listener gets it. setOnGetDownLoadDevInfo
 * must be called before run, since the listener is called unconditionally.
 */
package utils.nets;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.zendatro.API.CSSResult;

import java.io.UnsupportedEncodingException;

import linktop.bw.activity.BearApplication;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.LogUtils;
import utils.common.SPUtils;
import utils.db.DeviceDBManager;
import utils.db.SQLiteDBHelper;
import utils.objects.Device;

public class DownloadDevRunnable implements Runnable {

	public static final int DOWNLOAD_DEV_INFO = 5;

	private Context context;
	/**
	 * Filled by parseDevInfoJson; a key missing from the response leaves its field null, and null
	 * is what the Builder receives.
	 */
	private String deviceid, timeFormat, admin, grade, httpbirthday, sex, receipt, httpdevicename, qr_code, sleepTime,
			cmdmode, cmdtime;
	/**
	 * insert is true when the device table has no row for deviceid; dataLocal defaults to false
	 * until setDataLocal is called.
	 */
	private boolean insert, dataLocal;
	private boolean isEmptySim;
	private onGetDownLoadDevInfo info;

	public interface onGetDownLoadDevInfo {
		void getDownLoadDevInfo(String deviceId, Device device);
	}

	public void setOnGetDownLoadDevInfo(onGetDownLoadDevInfo info) {
		this.info = info;
	}

	public DownloadDevRunnable(Context context, Handler mHandler, String deviceID) {
		this.context = context;
		this.deviceid = deviceID;
		LogUtils.e("deviceid ", deviceID);
	}

	public DownloadDevRunnable(Context context, String deviceID) {
		this.context = context;
		this.deviceid = deviceID;
	}

	@Override
	public void run() {
		String pack = selectDataFromDevTable();
		LogUtils.e("dev sql select ", pack);
		// The packed local record is the fallback: it is parsed when the server is not asked or
		// returns no body.
		String resp = pack;
		boolean askServer = shouldAskServer();
		if (askServer) {
			try {
				CSSResult<Integer, byte[]> result = HttpUtils.newInstance(context).syncFromServer(deviceid, deviceid,
						pack.getBytes("UTF-8"), 1);
				byte[] res = null;
				if (result != null) {
					res = result.getResp();
				}
				// The flag for this device is set only when a body arrives, and writes to the
				// shared map are synchronized on that map.
				if (res != null) {
					synchronized (BearApplication.getInstance().infoDownloadFlag) {
						BearApplication.getInstance().infoDownloadFlag.put(deviceid, true);
					}
					// Decoded with the platform default charset, while the request body was
					// encoded as UTF-8.
					resp = new String(res);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		parseDevInfoJson(resp);

		Device device = new Device.Builder(context, deviceid).birthday(httpbirthday).admin(admin).grade(grade)
				.nameOfKid(httpdevicename).qrCode(qr_code).receipt(receipt).sex(sex).timeFormat(timeFormat)
				.sleepTime(sleepTime).cmdmode(cmdmode).cmdtime(cmdtime).build();

		if (isEmptySim) {
			isEmptySim = false;
		}

		// receipt comes from the response's "img_r" key and is stored per device only when
		// present.
		if (receipt != null) {
			SPUtils.storeReceipt(context, deviceid, receipt);
		}

		LogUtils.e("DownloadDevRunnable ", insert + "   " + httpdevicename + " Dev " + device.toString());

		// Written only when the server was asked above (the sync may just have set the flag). With
		// dataLocal false this always passes.
		if (askServer) {
			// No existing row means a new insert; otherwise the row matching devID is updated.
			if (insert) {
				
				DeviceDBManager.getInstance(context).setDev(device);
				DeviceDBManager.getInstance(context).insert();
			} else {
				DeviceDBManager.getInstance(context).setDev(device);
				DeviceDBManager.getInstance(context).update("devID = ?",new String[]{deviceid});
			}
		}
		info.getDownLoadDevInfo(deviceid, device);
	}

	private boolean shouldAskServer() {
		Boolean flag = BearApplication.getInstance().infoDownloadFlag.get(deviceid);
		// The server is skipped only when the flag is true and dataLocal is true; a flag of true
		// with dataLocal false still asks.
		if (flag == null || !flag || !dataLocal) {
			return true;
		} else {
			return false;
		}
	}

	private void parseDevInfoJson(String resp) {
		// A null or empty response leaves every field as it was.
		if (resp != null && !resp.equals("")) {

			try {
				JSONObject jo = new JSONObject(resp);
				if (jo.has("birthday")) {
					httpbirthday = jo.getString("birthday");
				}
				if (jo.has("devName")) {
					httpdevicename = jo.getString("devName");
				}
				if (jo.has("grade")) {
					grade = jo.getString("grade");
				}
				if (jo.has("sex")) {
					sex = jo.getString("sex");
				}
				if (jo.has("img_r")) {
					receipt = jo.getString("img_r");
				}
				if (jo.has("qr_code")) {
					qr_code = jo.getString("qr_code");
				}
				if (jo.has("timeFormat")) {
					timeFormat = jo.getString("timeFormat");
				}

				if (jo.has("sleepTime")) {
					sleepTime = jo.getString("sleepTime");
				}
				if (jo.has("adminacc")) {
					admin = jo.getString("adminacc");
				}
				if (jo.has("cmd_mode")) {
					cmdmode = jo.getString("cmd_mode");
					// cmd_mode and cmt are also stored per device through SPUtils, besides filling
					// the fields.
					SPUtils.storeDevMode(context, deviceid, Integer.valueOf(cmdmode));
				}
				if (jo.has("cmt")) {
					cmdtime = jo.getString("cmt");
					SPUtils.storeDevModeTime(context, deviceid, cmdtime);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private String selectDataFromDevTable() {

		Cursor mCursor = getDataAccordingToDeviceid();
		String pack = "";

		// Each row rebuilds pack, so when more than one row matches, the last row's pack is
		// returned; with no rows it stays "".
		if (mCursor.moveToFirst()) {
			int index_devname = mCursor.getColumnIndex("devName");
			do {

				String devname = (mCursor.getString(index_devname));
				String birthday = (mCursor.getString(mCursor.getColumnIndex("birthday")));
				String grade = (mCursor.getString(mCursor.getColumnIndex("grade")));
				String admin = (mCursor.getString(mCursor.getColumnIndex("adminacc")));
				String qr_code = (mCursor.getString(mCursor.getColumnIndex("qr_code")));
				String img_r = (mCursor.getString(mCursor.getColumnIndex("img_r")));
				String sex = (mCursor.getString(mCursor.getColumnIndex("sex")));
				String timeFormat = (mCursor.getString(mCursor.getColumnIndex("timeFormat")));
				String sleepTime = (mCursor.getString(mCursor.getColumnIndex("sleepTime")));
				// This local Device leaves out cmdmode and cmdtime.
				Device data = new Device.Builder(context, deviceid).nameOfKid(devname).birthday(birthday)
						.grade(grade).admin(admin).qrCode(qr_code).receipt(img_r).sex(sex).timeFormat(timeFormat)
						.sleepTime(sleepTime).build();
				DeviceDBManager.getInstance(context).setDev(data);
				pack = DeviceDBManager.getInstance(context).packDeviceFile();
			} while (mCursor.moveToNext());

		}
		// The cursor opened in getDataAccordingToDeviceid is closed only here.
		mCursor.close();
		return pack;
	}

	private Cursor getDataAccordingToDeviceid() {
		Cursor mCursor = SQLiteDBHelper.getInstance(context).rawQuery("select * from device_table where devID = ?",
				new String[] { deviceid });
		// The row count is recorded here and later chooses between insert and update in run.
		if (mCursor.getCount() > 0) {
			insert = false;
		} else {
			insert = true;
		}
		return mCursor;
	}

	public void setDataLocal(boolean dataLocal) {
		this.dataLocal = dataLocal;
	}
}
