/*
 * Sets a device's nors_mode on the server and reflects the result in a TextView. doInBackground
 * calls setNorSMode with the given mode and a third argument of 1 when isProb is set, else 0. It
 * reduces the reply's state to "suc" (0), "no" (1) or null. Without isProb, onPostExecute shows
 * toasts; on success it also rewrites the view, stores the flipped mode and the success time in
 * SPUtils, and starts SyncDevice to push both. With isProb it only changes the view text.
 */
package utils.nets;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.TextView;

import com.example.kidproject.R;
import com.zendatro.API.CSSResult;

import linktop.bw.uis.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.SPUtils;
import utils.interfaces.OnSyncResultListener;
import utils.objects.Device;

/**
 * 当前nors_mode 1为省电，0为正常模式 服务端提供
 * 
 */
public class SelectNorSModeTask extends AsyncTask<String, Void, String> {

	private Context mContext;
	private String devid;
	private int nors_mode;
	private TextView view;
	/**
	 * Chooses the third argument of setNorSMode and which branch of onPostExecute runs.
	 */
	private boolean isProb = false;
	private Device devInfo;

	/**
	 * @param context
	 * @param devid
	 * @param nors_mode
	 * @param view
	 */
	public SelectNorSModeTask(Context context, String devid, int nors_mode, TextView view, Device devInfo) {
		this.mContext = context;
		this.devid = devid;
		this.nors_mode = nors_mode;
		this.view = view;
		this.devInfo = devInfo;
		isProb = false;
	}

	public SelectNorSModeTask(Context context, String devid, int nors_mode, TextView view, Device devInfo,
			boolean isProb) {
		this.mContext = context;
		this.devid = devid;
		this.nors_mode = nors_mode;
		this.view = view;
		this.devInfo = devInfo;
		this.isProb = isProb;
	}

	@Override
	protected String doInBackground(String... params) {

		CSSResult<Integer, String> setModeRes = null;
		// The two checks are exclusive, so exactly one request is sent.
		if (isProb) {
			setModeRes = HttpUtils.newInstance(mContext).setNorSMode(devid, nors_mode, 1);
		}
		if (!isProb) {
			setModeRes = HttpUtils.newInstance(mContext).setNorSMode(devid, nors_mode, 0);
		}
		if (setModeRes.getStatus() == 200) {
			String resp = setModeRes.getResp();
			if (!TextUtils.isEmpty(resp)) {
				try {
					JSONObject object = new JSONObject(resp);
					// optInt gives 0 when "state" is missing, so such a reply counts as "suc"; a
					// state other than 0 or 1 ends in null.
					int state = object.optInt("state");
					if (state == 0) {
						return "suc";
					}
					if (1 == state) {
						return "no";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {

		if (!isProb) {
			if (result == null) {
				ToastUtil.show(mContext, "模式设置失败");
			} else if ("suc".equals(result)) {
				// Mode 0 shows nors_s and becomes 1; mode 1 shows nors_n and becomes 0. The value
				// stored below is the flipped one, e.g. a request sent with 0 stores 1.
				if (nors_mode == 0) {
					ToastUtil.show(mContext, "省电模式设置成功");
					view.setText(R.string.nors_s);
					nors_mode = 1;
				} else if (nors_mode == 1) {
					ToastUtil.show(mContext, "互动模式设置成功");
					view.setText(R.string.nors_n);
					nors_mode = 0;
				}
				SPUtils.storeDevMode(mContext, devid, nors_mode);

				// The same timestamp string goes to SP and to the synced Device, so the two agree.
				String sucTime = System.currentTimeMillis() + "";
				SPUtils.storeDevModeTime(mContext, devid, sucTime);

				// Only cmdmode and cmdtime are set on the Device sent by SyncDevice.
				Device updateDevice = new Device.Builder(mContext, devid).cmdmode(nors_mode + "").cmdtime(sucTime)
						.build();
				SyncDevice syncDevice = new SyncDevice(mContext, devid, new OnSyncResultListener() {

					@Override
					public void onSyncResultSuc() {
						ToastUtil.show(mContext, "数据同步成功");
					}

					@Override
					public void onSyncResultFail() {
						ToastUtil.show(mContext, "数据同步失败");
					}
				});
				syncDevice.setUpdateDevice(updateDevice);
				syncDevice.execute();

			} else if ("no".equals(result)) {
				// A "no" result only shows a toast; the view and stored mode are left as they
				// were.
				ToastUtil.show(mContext, R.string.nors_nono);
			}
		} else {
			// In isProb mode a null result changes nothing and shows no toast.
			if ("suc".equals(result)) {
				view.setText(R.string.nors_nss);
			} else if ("no".equals(result)) {
				view.setText(R.string.nors_nono);
			}
		}

	}
}
