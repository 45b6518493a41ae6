/*
 * Sends a remote shutdown command for a device in the background and shows a toast with the
 * outcome. doInBackground reduces the reply to "succ", "nomoney" or null. onPostExecute shows the
 * matching message, and any other result is shown as a shutdown failure.
 */
package utils.nets;

import android.content.Context;
import android.os.AsyncTask;

import com.example.kidproject.R;
import com.zendatro.API.CSSResult;

import linktop.bw.uis.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.LogUtils;

/**
 * 远程关机
 * 
 */
public class RemoteShutdown extends AsyncTask<Void, Void, String> {

	private String devid;
	private Context context;

	public RemoteShutdown(Context context, String devid) {
		this.context = context;
		this.devid = devid;
	}

	@Override
	protected String doInBackground(Void... params) {
		CSSResult<Integer, String> shutdownDevice = HttpUtils.newInstance(context).shutdownDevice(devid);
		String resp = shutdownDevice.getResp();
		LogUtils.e("shutdownDevice status", shutdownDevice.getStatus() + "  resp=" + resp);
		// Left null for a non-200 status, a JSON error, or a reply that matches neither case.
		String result = null;
		if (shutdownDevice.getStatus() == 200) {
			try {
				JSONObject jsonObject = new JSONObject(resp);
				// getString throws when "na" is absent, so such a reply yields null, even if arr
				// is "1".
				String na = jsonObject.getString("na");
				String arr = jsonObject.optString("arr");
				// arr must equal "1" exactly, e.g. "01" doesn't count as no money here.
				if ("1".equals(arr)) {
					result = "nomoney";
				} else if ("0".equals(na)) {
					result = "succ";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			LogUtils.e("", "end ");
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if ("succ".equals(result)) {
			ToastUtil.show(context, "命令下发成功");
		} else if ("nomoney".equals(result)) {
			ToastUtil.show(context, R.string.nomoney);

		} else {
			ToastUtil.show(context, "关机失败");
		}
	}
}
