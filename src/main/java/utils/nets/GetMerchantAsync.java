/*
 * Fetches payment merchant details on the worker thread. A 200 reply gives report_url, id and
 * account; the URL is saved in preferences, and all three go to the listener when the URL is
 * non-empty. Status -1 shows the network check message, and any other status shows a fixed failure
 * toast.
 */
package utils.nets;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.example.kidproject.R;
import com.zendatro.API.CSSResult;

import linktop.bw.uis.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.LogUtils;
import utils.common.SPUtils;

public class GetMerchantAsync extends
		AsyncTask<String, Void, CSSResult<Integer, String>> {

	private Context context;
	private onGetMerchant info;

	public GetMerchantAsync(Context context) {
		this.context = context;
	}

	@Override
	protected CSSResult<Integer, String> doInBackground(String... params) {
		return HttpUtils.newInstance(context.getApplicationContext())
				.alipay_merchant();
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		// The response is logged before the status is checked, so failed replies are logged too.
		LogUtils.e("---GetMerchantAsync", "result.getResp(): " + result.getResp()
				+ ", result.getStatus(): " + String.valueOf(result.getStatus()));
		if (result.getStatus() == 200) {
			parseState(result.getResp());
		} else if (result.getStatus() == -1) {
			ToastUtil.show(context, R.string.check_net);
		} else {
			ToastUtil.show(context, "请求商户信息失败");
		}
	}

	private void parseState(String body) {
		try {
			JSONObject json = new JSONObject(body);
			String report_url = json.getString("report_url");
			// The URL is stored before id and account are read, so it is saved even if those keys
			// are missing, and even if it is empty.
			SPUtils.storePayRenturnUrl(context, report_url);
			String id = json.getString("id");
			String account = json.getString("account");
			// An empty URL stops here without telling the listener.
			if (!TextUtils.isEmpty(report_url)) {
				info.getGetMerchant(id, account, report_url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setOnGetGoodsInfo(onGetMerchant info) {
		this.info = info;
	}

	public interface onGetMerchant {
		public void getGetMerchant(String id, String account, String reportUrl);
	}
}
