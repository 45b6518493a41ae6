/*
 * Requests a payment signature for the given string on the worker thread. A non-cancelable
 * progress dialog is opened in the constructor, so the task must be built on the UI thread with a
 * context that can show a dialog. onPostExecute closes the dialog after the toast or listener
 * call, for every status.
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

public class GetPaySignAsync extends
		AsyncTask<String, Void, CSSResult<Integer, String>> {

	private Context context;
	private String stay = "";
	private onPaySign info;
	private ProgressDialog progressDialog;

	public GetPaySignAsync(Context context, String stay) {
		this.context = context;
		this.stay = stay;
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		// The dialog appears when the task is built, before execute is called.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.waiting));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected CSSResult<Integer, String> doInBackground(String... params) {
		return HttpUtils.newInstance(context.getApplicationContext())
				.alipay_sign(stay);
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		if(result.getStatus() == 200) {
			parseState(result.getResp());
		} else if (result.getStatus() == -1) {
			ToastUtil.show(context, R.string.check_net);
		} else {
			ToastUtil.show(context, "获取签名失败");
		}
		// This runs for every status, so the dialog never outlives a finished request.
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		
	}

	/**
	 * State 0 passes the sign to the listener, and state 1 shows a toast. Any other state does
	 * nothing. A missing state reads as 0, and a missing sign then throws and is only logged.
	 */
	private void parseState(String body) {
		try {
			JSONObject json = new JSONObject(body);
			int state = json.optInt("state");
			if(state == 0) {
				String sign = json.getString("sign");
				info.getPaySign(sign);
			} else if(state == 1) {
				ToastUtil.show(context, "待签名字符串异常");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setPaySign(onPaySign info) {
		this.info = info;
	}

	public interface onPaySign {
		public void getPaySign(String sign);
	}
}
