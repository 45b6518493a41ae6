/*
 * Sends a word-study push for the current device in the background and reports the outcome to a
 * Handler as an empty message. The device id is read from BearApplication.deviceId at
 * construction, and setIds must be called before execute(). onPostExecute maps the reply to
 * NoMoney, PUSH_SUCCESS or PUSH_FAILER and sends that code as the message's what.
 */
package utils.nets;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.zendatro.API.CSSResult;

import linktop.bw.activity.BearApplication;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.LogUtils;

public class PushWordsTask extends AsyncTask<String, Void, CSSResult<Integer, String>> {
	private Context mContext;
	private Handler mHandler;
	private String deviceId;
	private String ids;
	/**
	 * Values sent as the message's what to mHandler.
	 */
	public final static int NoMoney = 22;
	public final static int PUSH_FAILER = 20;
	public final static int PUSH_SUCCESS = 21;

	public PushWordsTask(Context context, Handler mHandler) {
		this.mContext = context;
		this.mHandler = mHandler;
		// Read once here; later changes to BearApplication.deviceId don't reach a task already
		// built.
		this.deviceId = BearApplication.deviceId;
	}

	public void setIds(String ids) {
		this.ids = ids;
	}

	@Override
	protected CSSResult<Integer, String> doInBackground(String... params) {
		return HttpUtils.newInstance(mContext).voc_study(deviceId, ids);
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		super.onPostExecute(result);
		int status = result.getStatus();
		// Stays 0 when a 200 reply fails to parse, so the handler then receives 0.
		int what = 0;
		switch (status) {
		case 200:
			String resp = result.getResp();
			LogUtils.e("getResp", resp + "");
			try {
				JSONObject jsonObj = new JSONObject(resp);
				int na = jsonObj.optInt("na");
				String arr = jsonObj.optString("arr");
				// The arr check wins over na, e.g. arr "1" with na 0 gives NoMoney. A reply with
				// no "na" reads as 0 and counts as success.
				if (!TextUtils.isEmpty(arr) && arr.endsWith("1")) {
					what = NoMoney;
				} else if (na == 0) {
					what = PUSH_SUCCESS;
				} else {
					what = PUSH_FAILER;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			what = PUSH_FAILER;
			break;
		}
		mHandler.sendEmptyMessage(what);
	}
}
