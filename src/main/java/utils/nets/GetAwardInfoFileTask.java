/*
 * Sends the device's heart total, count and award text to the server on a worker thread through
 * HttpUtils.getAwardInfo, then turns the JSON reply into a four-slot array holding status, total,
 * count and award. Call setAwardInfo and setOnGetAwardInfo before execute, because doInBackground
 * reads those fields and onPostExecute reports through the listener. onPostExecute unpacks each
 * slot on its own, so a missing or wrongly typed slot falls back to a default.
 */
package utils.nets;

import android.content.Context;
import android.os.AsyncTask;

import com.zendatro.API.CSSResult;

import linktop.bw.activity.BearApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交并获取奖励数据
 * 
 */
public class GetAwardInfoFileTask extends AsyncTask<String, Void, Object[]> {

	private Context mContext;
	private String mPid;
	private float heartTotal;
	private float count;
	private String awardStr;

	private OnGetAwardInfoCallBack mCallBack;

	public GetAwardInfoFileTask(Context context) {
		super();
		this.mContext = context;
		// The pid is read once, when the task is built, from the application-wide device id.
		this.mPid = BearApplication.deviceId;
	}

	public void setAwardInfo(float heartTotal, float count, String awardStr) {
		this.heartTotal = heartTotal;
		this.count = count;
		this.awardStr = awardStr;
	}

	@Override
	protected Object[] doInBackground(String... params) {

		CSSResult<Integer, byte[]> result = HttpUtils.newInstance(mContext)
				.getAwardInfo(mPid, heartTotal, count, awardStr);
		Object[] objs = new Object[4];
		if (result == null) {
			// A null result is reported as status -2 with zeroed values, which keeps it apart from
			// any HTTP status.
			objs[0] = -2;
			objs[1] = 0f;
			objs[2] = 0f;
			objs[3] = "";
		} else {
			int state = result.getStatus();
			// For any status other than 200, only slot 0 is filled and slots 1 to 3 stay null.
			objs[0] = state;
			if (state == 200) {
				byte[] body = result.getResp();
				String jsonbody = new String(body);
				try {
					JSONObject jsonObj = new JSONObject(jsonbody);
					if (jsonObj.has("total")) {
						String total = jsonObj.optString("total");
						// A present but empty value counts as 0. For example, {"total":"12.5"}
						// gives 12.5f and {"total":""} gives 0f; the same holds for count.
						if (!"".equals(total) && total != null) {
							objs[1] = Float.valueOf(total);
						} else {
							objs[1] = 0.0f;
						}
					} else {
						objs[1] = 0.0f;
					}

					if (jsonObj.has("count")) {
						String count = jsonObj.optString("count");
						if (!"".equals(count) && count != null) {
							objs[2] = Float.valueOf(count);
						} else {
							objs[2] = 0.0f;
						}
					} else {
						objs[2] = 0.0f;
					}

					if (jsonObj.has("award")) {
						objs[3] = jsonObj.optString("award");
					} else {
						objs[3] = "";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					// a total or count that is not a number leaves its slot null, read as 0 below
					e.printStackTrace();
				}
			}
		}
		return objs;
	}

	@Override
	protected void onPostExecute(Object[] result) {
		super.onPostExecute(result);
		if (result != null) {
			int status = 0;
			try {
				// Each cast has its own try so one bad slot does not stop the rest. A null Float
				// slot throws on unboxing and keeps the 0 default, while a null award slot is
				// assigned as null, not "".
				status = (Integer) result[0];
			} catch (Exception e) {
			}
			float heartTotal = 0.0f;
			try {
				heartTotal = (Float) result[1];
			} catch (Exception e) {
			}

			float count = 0.0f;
			try {
				count = (Float) result[2];
			} catch (Exception e) {
			}

			String awardStr = "";
			try {
				awardStr = (String) result[3];
			} catch (Exception e) {
			}
			// Without a listener the result is dropped, because nothing else reports it.
			if (mCallBack != null) {
				mCallBack.getAwardInfo(status, awardStr, heartTotal, count);
			}
		}

	}

	public void setOnGetAwardInfo(OnGetAwardInfoCallBack callBack) {
		this.mCallBack = callBack;
	}

	public interface OnGetAwardInfoCallBack {
		public void getAwardInfo(int statu, String awardStr, float heartTotal,
				float count);
	}
}
