/*
 * Asks the server to create a trade number for a product and account off the UI thread and hands
 * the number to a registered listener. The constructor shows a non-cancelable progress dialog at
 * once, so the task must be built on the UI thread. onPostExecute shows a toast for non-200
 * statuses and closes the dialog in every case. setCreateTradeno must be called before the result
 * arrives, because a state-0 response calls the listener directly.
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

import utils.common.LogUtils;

public class CreateTradenoAsync extends
		AsyncTask<String, Void, CSSResult<Integer, String>> {
	private Context context;
	private ProgressDialog progressDialog;
	private String pid;
	private String account;
	private String data;
	private onCreateTradeno info;
	
	public CreateTradenoAsync( Context context, String pid,
			String account, String data) {
		this.context = context;
		this.pid = pid;
		this.account = account;
		this.data = data;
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
		return HttpUtils.newInstance(context.getApplicationContext())
				.create_tradeno(pid, account, data);
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		LogUtils.e("---CreateTradenoAsync", "result.getResp(): " + result.getResp()
				+ ", result.getStatus(): " + String.valueOf(result.getStatus()));
		// Only a 200 response is parsed; -1 gets the network-check toast, and any other status
		// gets a generic failure toast.
		if (result.getStatus() == 200) {
			parseState(result.getResp());
		} else if(result.getStatus() == -1){
			ToastUtil.show(context, R.string.check_net);
		} else {
			ToastUtil.show(context, "创建商品订单失败");
		}
		// The dialog is closed after parseState, so it stays up while the listener runs.
		if (progressDialog != null)
			progressDialog.cancel();
	}

	private void parseState(String resp) {
		try {
			JSONObject jo=new JSONObject(resp);
			int state=jo.optInt("state");
			// Only state 0 reads "no"; getString throws JSONException when it is missing, which is
			// caught and printed, so the listener is not called. Other states are silent.
			if(state==0){
				String tradeno=jo.getString("no");
				info.getCreateTradeno(tradeno);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public void setCreateTradeno(onCreateTradeno info){
		this.info=info;
	}
	
	public interface onCreateTradeno{
		void getCreateTradeno(String trdeno);
	}

}
