/*
 * Sets a device's clock to 12- or 24-hour format on the server and shows the outcome.
 * doInBackground reduces the reply to "succ", "nomoney" or null. On success, onPostExecute
 * rewrites the TextView, stores the format in SPUtils, writes it into devInfo and hands devInfo to
 * UploadDevInfoRunnable through EventHandlingPoolUtils.
 */
package utils.nets;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.example.kidproject.R;
import com.zendatro.API.CSSResult;

import linktop.bw.uis.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.LogUtils;
import utils.common.SPUtils;
import utils.objects.Device;

/**
 * 运行的线程 时间制
 * 
 */
public class SelectTimeModeTask extends AsyncTask<String, Void, String> {

	public static final int SET_SUCC_12 = 121;
	public static final int SET_FAIL_12 = -120;
	public static final int SET_SUCC_24 = 241;
	public static final int SET_FAIL_24 = -240;

	private Context mContext;
	private String devid;
	private int time_mode;
	private TextView view;
	private Device devInfo;

	public SelectTimeModeTask(Context context, String devid, int time_mode, TextView view, Device devInfo) {
		this.mContext = context;
		this.devid = devid;
		this.time_mode = time_mode;
		this.view = view;
		this.devInfo = devInfo;
	}

	@Override
	protected String doInBackground(String... params) {
		// The mode is sent as text, e.g. 12 becomes "12".
		CSSResult<Integer, String> setTimeFormat = HttpUtils.newInstance(mContext).setTimeFormat(devid,
				String.valueOf(time_mode));
		if (setTimeFormat.getStatus() == 200) {
			String json = setTimeFormat.getResp();
			LogUtils.e("setTimeFormat=" + json);
			try {
				JSONObject jsonObject = new JSONObject(json);
				// getString throws when "na" is absent, which ends in null and the failure toast.
				String na = jsonObject.getString("na");
				String arr = jsonObject.optString("arr");
				// arr "1" wins over na, e.g. arr "1" with na "0" gives "nomoney".
				if ("1".equals(arr)) {
					return "nomoney";
				} else if ("0".equals(na)) {
					return "succ";
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {

		if ("succ".equals(result)) {
			ToastUtil.show(mContext, "时间格式设置成功");
			String time_format = null;
			// Any mode other than 12 is handled locally as 24, e.g. a mode of 0 shows "24小时" and
			// stores 24, while the request carried "0".
			if (time_mode == 12) {
				view.setText("12小时");
				time_format = "12";
				SPUtils.storeTimeFormat(mContext, devid, 12);
			} else {
				view.setText("24小时");
				time_format = "24";
				SPUtils.storeTimeFormat(mContext, devid, 24);
			}
			// devInfo is changed in place, so the caller's Device also holds the new format when
			// it is uploaded.
			devInfo.setTimeFormat(time_format);
			EventHandlingPoolUtils.newInstance().execute(new UploadDevInfoRunnable(mContext, devInfo, null));
		} else if ("nomoney".equals(result)) {
			ToastUtil.show(mContext, R.string.nomoney);

		} else {
			ToastUtil.show(mContext, "时间格式设置失败");
		}
	}
}
