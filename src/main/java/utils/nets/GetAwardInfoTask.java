/*
 * Fetches an award target and, only when one exists, the current bonus progress, both over HTTP on
 * the worker thread, then passes target, total and current to a listener on the UI thread.
 * getTarget and getBounds run one after the other inside doInBackground. onPostExecute treats a
 * target whose total is 0 as no target and zeroes both numbers in that case. Set the listener
 * before execute, because onPostExecute calls it without a null check.
 */
package utils.nets;

import android.content.Context;
import android.os.AsyncTask;

import com.zendatro.API.CSSResult;

import linktop.bw.activity.BearApplication;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.LogUtils;

/**
 * 获取奖励目标及进度
 * 
 */
public class GetAwardInfoTask extends AsyncTask<String, Void, Object[]> {

	private Context mContext;
	private String mPid;

	private OnGetAwardInfoCallBack mCallBack;

	public GetAwardInfoTask(Context context) {
		super();
		this.mContext = context;
		this.mPid = BearApplication.deviceId;
	}

	@Override
	protected Object[] doInBackground(String... params) {
		Object[] obj = new Object[3];

		String target = getTarget();
		float totHearts = 0f;
		float currentHeart = 0f;
		// With an empty target the progress request is skipped and both numbers stay 0.
		if (!"".equals(target)) {
			float[] bounds = getBounds();
			totHearts = bounds[0];
			currentHeart = bounds[1];
		}
		obj[0] = target;
		// The values are boxed as Float, which matches the casts in onPostExecute.
		obj[1] = totHearts;
		obj[2] = currentHeart;
		return obj;
	}

	@Override
	protected void onPostExecute(Object[] result) {
		String target = (String) result[0];
		float total = (Float) result[1];
		float current = (Float) result[2];

		LogUtils.wtf("onPostExecute", "target:" + target + " total:" + total
				+ " current:" + current);

		// For example, target "x" with total 0 becomes "", and the next check then also zeroes
		// current.
		if (!"".equals(target) && total == 0.0f) {
			target = "";
		}

		if ("".equals(target)) {
			total = 0f;
			current = 0f;
		}
		mCallBack.getAwardInfo(target, total, current);
	}

	/**
	 * Returns the "tar" field of a 200 reply, or "" when the status differs, the key is absent or
	 * the JSON does not parse.
	 */
	private String getTarget() {
		CSSResult<Integer, byte[]> result = HttpUtils.newInstance(mContext)
				.getAwardTarget(mPid, "");
		int state = result.getStatus();
		String tar = "";
		/** 请求成功 **/
		if (state == 200) {
			byte[] body = result.getResp();
			String jsonbody = new String(body);
			try {
				if (!"".equals(jsonbody) || jsonbody != null) {
					JSONObject jsonObj = new JSONObject(jsonbody);
					if (jsonObj.has("tar")) {
						tar = jsonObj.getString("tar");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return tar;
	}

	/**
	 * Returns {top, cur} from the bonus statistics. Each value stays 0 when the status is not 200
	 * or its key is absent, and a parse failure after top is read keeps top.
	 */
	private float[] getBounds() {

		float[] returnbounds = new float[2];
		float current = 0.0f;
		float total = 0.0f;
		CSSResult<Integer, String> result = HttpUtils.newInstance(mContext)
				.getBonusStat(mPid);
		/** 请求成功 **/
		if (result.getStatus() == 200) {
			String jsonbody = result.getResp();
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(jsonbody);

				if (jsonObject.has("top")) {
					// getDouble is narrowed to float, so large or very precise values lose
					// precision.
					total = (float) jsonObject.getDouble("top");
				}

				if (jsonObject.has("cur")) {
					current = (float) jsonObject.getDouble("cur");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		returnbounds[0] = total;
		returnbounds[1] = current;
		return returnbounds;
	}

	public void setOnGetAwardInfo(OnGetAwardInfoCallBack callBack) {
		this.mCallBack = callBack;
	}

	public interface OnGetAwardInfoCallBack {
		public void getAwardInfo(String target, float total, float current);
	}
}
