/*
 * Fetches the profiles of one or more devices in a single request and writes each returned profile
 * to the profile database. run() joins the ids with commas and calls getProfile. It then looks up
 * each id's entry in the JSON reply and stores vip, iot, cmd_s, tel and tid through
 * ProfileDBManager. When only one id is handled, it also saves tel (or tid when tel is empty) as
 * the device SIM code in SPUtils. After parsing, SimCodeUtil refreshes the application SIM code,
 * and a listener set through setOnGetProfileResult before run() receives the HTTP status, or 0
 * when no request was made.
 */
package utils.nets;

import android.content.Context;
import android.text.TextUtils;

import com.zendatro.API.CSSResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.LogUtils;
import utils.common.SPUtils;
import utils.common.SimCodeUtil;
import utils.db.ProfileDBManager;
import utils.objects.ProfileBean;

/**
 * 获取手表本身属性
 * 
 */
public class GetProfileRunnable implements Runnable {

	private List<String> mListDevid;

	private Context mContext;

	private OnGetProfileResult profileResult;

	/**
	 * Set by the single-id constructor, and again by run() when the list holds exactly one id;
	 * only then is the number also written to SP.
	 */
	private boolean isSingle = false;

	public GetProfileRunnable(Context context, String pid) {
		isSingle = true;
		mListDevid = new ArrayList<String>();
		mListDevid.add(pid);
		this.mContext = context;
	}

	/**
	 * The caller's list is kept by reference, so run() sees whatever it holds when run() executes.
	 */
	public GetProfileRunnable(Context context, List<String> listDevid) {
		this.mListDevid = listDevid;
		this.mContext = context;
	}

	/**
	 * 批量获取才需要逗号隔开
	 */
	@Override
	public void run() {
		StringBuffer buffer = new StringBuffer();
		int size = mListDevid.size();
		if (size == 0) {
			buffer.append("");
		} else {
			if (size == 1) {
				isSingle = true;
			}
			// Each id gets a trailing comma, e.g. ["a","b"] builds "a,b,", which the trim below
			// turns into "a,b".
			for (int i = 0; i < size; i++) {
				String pid = mListDevid.get(i);
				buffer.append(pid).append(",");
			}
		}

		String pidParams = buffer.toString();
		int length = pidParams.length();
		// An empty buffer only happens for an empty list; the request is then skipped.
		if (length != 0) {
			pidParams = pidParams.substring(0, length - 1);
		} else {
			pidParams = "";
		}

		// Stays 0 when no request is sent, so the listener can tell that case from an HTTP status.
		int status = 0;
		if (!TextUtils.isEmpty(pidParams)) {
			CSSResult<Integer, String> result = HttpUtils.newInstance(mContext).getProfile(pidParams);
			status = result.getStatus();
			LogUtils.e("GetProfileRunnable", "status:" + status);
			if (status == 200) {
				String json = result.getResp();
				try {
					JSONObject jsonObj = new JSONObject(json);
					// The reply is keyed by device id; optString returns an id's entry as text,
					// which is parsed again below.
					for (int i = 0; i < size; i++) {
						String pid = mListDevid.get(i);
						String subJson = jsonObj.optString(pid);
						// a device the reply leaves out keeps its stored profile
						if (TextUtils.isEmpty(subJson)) continue;
						JSONObject subJsonObj = new JSONObject(subJson);
						// optInt yields 0 for a missing field, so an absent flag is stored as 0.
						int vip = subJsonObj.optInt("vip");
						int iot = subJsonObj.optInt("iot");
						int cmd = subJsonObj.optInt("cmd_s");

						String tel = subJsonObj.optString("tel");
						String tid = subJsonObj.optString("tid");

						ProfileBean profileBean = new ProfileBean();
						profileBean.setPid(pid);
						profileBean.setVip(vip);
						profileBean.setIot(iot);
						profileBean.setCmd(cmd);
						profileBean.setTel(tel);
						profileBean.setTid(tid);
						ProfileDBManager.getInstance(mContext).updateDB(profileBean);

						// 更新SP中的号码
						if (isSingle) {
							if (!TextUtils.isEmpty(tel)) {
								SPUtils.StoreDeviceSimCode(mContext, pid, tel);
							} else if (!TextUtils.isEmpty(tid)) {
								SPUtils.StoreDeviceSimCode(mContext, pid, tid);
							}
						}
					}
					// Runs once after all entries; a JSONException in any entry stops the loop and
					// skips this refresh.
					SimCodeUtil.instance().modifyApplicationSimCode();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Called on success and on failure, on whichever thread executes run().
		if (profileResult != null)
			profileResult.getResultFinish(status);
	}

	public void setOnGetProfileResult(OnGetProfileResult profileResult) {
		this.profileResult = profileResult;
	}

	public interface OnGetProfileResult {
		/**
		 * 获取结束后返回状态码
		 */
		public void getResultFinish(int status);
	}

}
