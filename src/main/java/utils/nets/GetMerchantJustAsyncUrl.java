/*
 * Makes the same merchant request as GetMerchantAsync but uses only report_url. It saves the URL
 * in preferences and passes it to the listener when it is non-empty. Failures show a toast, and
 * status -1 shows the network check message.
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

import utils.common.SPUtils;

public class GetMerchantJustAsyncUrl extends
		AsyncTask<String, Void, CSSResult<Integer, String>> {

	private Context context;
	private onGetRePortUrl info;

	public GetMerchantJustAsyncUrl(Context context) {
		this.context = context;
	}

	@Override
	protected CSSResult<Integer, String> doInBackground(String... params) {
		return HttpUtils.newInstance(context.getApplicationContext())
				.alipay_merchant();
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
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
			// The URL is stored even when empty. Only the listener call below depends on it being
			// non-empty.
			SPUtils.storePayRenturnUrl(context, report_url);
			if (!TextUtils.isEmpty(report_url)) {
				info.getGetMerchant(report_url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setOnGetGoodsInfo(onGetRePortUrl info) {
		this.info = info;
	}

	public interface onGetRePortUrl {
		public void getGetMerchant(String reportUrl);
	}
}
