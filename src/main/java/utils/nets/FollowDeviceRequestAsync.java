/*
 * Sends a follow request for a device, using either a scanned bar code or a pid and akey, while a
 * non-cancelable progress dialog covers the screen. The constructor shows the dialog, so it must
 * run on a thread with a looper, normally the UI thread. doInBackground issues the request.
 * onPostExecute parses a 200 response, toasts any failure and always cancels the dialog.
 * parseState maps the server's numeric state to a toast and to either onFollowRequestSuccess or
 * onFollowRequestFail.
 */
package utils.nets;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.example.kidproject.R;
import com.zendatro.API.CSSResult;

import linktop.bw.uis.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import utils.interfaces.OnFollowResultListener;

/**
 * 关注请求异步任务类
 */
public class FollowDeviceRequestAsync extends
		AsyncTask<String, Void, CSSResult<Integer, String>> {
	private Context context;
	private String strBarCode;
	private OnFollowResultListener resultListener;
	private String pid,akey;
	private ProgressDialog progressDialog;

	public FollowDeviceRequestAsync(Context context, String strBarCode,
			String pid, String akey, OnFollowResultListener resultListener) {
		this.context = context;
		this.strBarCode = strBarCode;
		this.pid = pid;
		this.akey = akey;
		this.resultListener = resultListener;
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.waiting));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected CSSResult<Integer, String> doInBackground(String... params) {
		// A non-null bar code takes precedence, and pid and akey are used only when it is null.
		return strBarCode != null ? HttpUtils.newInstance(
				context.getApplicationContext()).follow_req(strBarCode)
				: HttpUtils.newInstance(context.getApplicationContext())
						.follow_req(pid, akey);
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		super.onPostExecute(result);
		if (result.getStatus() == 200) {
			parseState(result.getResp());
		} else if (result.getStatus() == -1) {
			ToastUtil.show(context, R.string.check_net);
		} else {
			ToastUtil.show(context, R.string.follow_req_fail);
		}
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

	private void parseState(String body) {
		// Stays -1 when the body cannot be parsed or has no "state" key, which leads to the
		// generic failure toast and the fail callback.
		int state = -1;
		String devid="";
		String account="";
		String mobile="";
		try {
			JSONObject json = new JSONObject(body);
			if (json != null) {
				state = json.optInt("state", -1);
				devid=json.optString("id", "");
				account=json.optString("account", "");
				mobile=json.optString("mobile", "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only state 0 counts as success; it passes the id, account and mobile fields, each of
		// which is "" when absent.
		if(state==0){
			ToastUtil.show(context, R.string.send_verify_code_suc);
			if(resultListener!=null){
				resultListener.onFollowRequestSuccess(devid,account,mobile);
			}
		}else{
			switch (state) {
			case -1:
				ToastUtil.show(context, R.string.follow_req_fail);
				break;
			case 1:
				ToastUtil.show(context, R.string.error_email);
				break;
			case 2:
				ToastUtil.show(context, R.string.error_qrcode);
				break;
			case 3:
				ToastUtil.show(context, R.string.no_been_bind);
				break;
			case 4:
				ToastUtil.show(context, R.string.hasBind);
				break;
			case 5:
				ToastUtil.show(context, R.string.max_second_acc);
				break;
			case 8:
				ToastUtil.show(context, R.string.hasFollow);
				break;
				case 6:
				case 7:
				case 9:
				case 10:
				// The code text is "0x00" followed by the decimal state, so state 9 shows "0x009"
				// and state 10 shows "0x0010".
				ToastUtil.show(
						context,
						String.format(context
								.getString(R.string.follow_req_fail_code), "0x00"
								+ state));
				break;
			// States not listed above show no toast but still reach onFollowRequestFail.
			default:
				break;
			}
			if (resultListener != null) {
				resultListener.onFollowRequestFail();
			}
		}
	}
}
