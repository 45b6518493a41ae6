/*
 * Reports a finished payment's sign data to the server off the UI thread, then decides from the
 * answer whether the order must be kept on the device for a later check. The constructor stores
 * the order fields and at once shows a non-cancelable progress dialog, so it must run on the UI
 * thread. doInBackground sends those fields through HttpUtils, and onPostExecute closes the dialog
 * and branches on the status. A 200 response is parsed for a "state" code. State 0 clears any
 * stored entry for the order, while states 1 to 5 and every non-200 status store the fields
 * through SPUtils.storePayInfo.
 */
package utils.nets;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zendatro.API.CSSResult;

import linktop.bw.uis.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.LogUtils;
import utils.common.SPUtils;

public class CheckPayInfoAsync extends AsyncTask<String, Void, CSSResult<Integer, String>> {
	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * Captured once at construction and used both for the request and for every local store of the
	 * order.
	 */
	private String pid,account,stay_sign,_sign,total_fee,out_trade_no;

	public CheckPayInfoAsync(Context context,String pid, String account, String stay_sign,
			String _sign, String total_fee, String out_trade_no) {
		this.context = context;
		this.pid = pid;
		this.account = account;
		this.stay_sign = stay_sign;
		this._sign = _sign;
		this.total_fee = total_fee;
		this.out_trade_no = out_trade_no;
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		// Shown before execute is called and closed only in onPostExecute, so it stays up for the
		// whole request.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("审核订单中，请稍后");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected CSSResult<Integer, String> doInBackground(String... params) {
		// The varargs given to execute are ignored; the request uses only the constructor fields.
		return HttpUtils.newInstance(context.getApplicationContext())
				.alipay_app_report(pid, account, stay_sign, _sign, total_fee, out_trade_no);
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		LogUtils.e("---CheckPayInfoAsync", "result.getResp(): " + result.getResp()
				+ ", result.getStatus(): " + String.valueOf(result.getStatus()));

		if (progressDialog != null)
			progressDialog.cancel();

		if(result.getStatus()==200){
			parseState(result.getResp());
		}else if(result.getStatus()==-1){
			ToastUtil.show(context,"网络繁忙，暂存商品订单的信息，请打开订单查询");
			SPUtils.storePayInfo(context, pid, account, stay_sign, _sign, total_fee, out_trade_no);
		}else{
			ToastUtil.show(context,"网络繁忙，暂存商品订单的信息，请打开订单查询");
			SPUtils.storePayInfo(context, pid, account, stay_sign, _sign, total_fee, out_trade_no);
		}
	}

	private void parseState(String resp) {
		try {
			JSONObject jo=new JSONObject(resp);
			// optInt yields 0 when "state" is absent or not numeric, so such a body takes the case
			// 0 path.
			int state=jo.optInt("state");
			switch (state) {
			case 0:
				// The lookup key is the trade number with "payinfo" appended, so only an entry
				// saved under that exact key for this order is removed.
				boolean has=SPUtils.contains(context, out_trade_no+"payinfo");
				if(has){
					SPUtils.remove(context, out_trade_no+"payinfo");
				}
				ToastUtil.show(context,"充值成功");
				break;
			case 1:
				ToastUtil.show(context,"核对签名错误");
				SPUtils.storePayInfo(context, pid, account, stay_sign, _sign, total_fee, out_trade_no);
				break;
			case 2:
				ToastUtil.show(context,"同步金额与订单内部的商品金额不一致");
				SPUtils.storePayInfo(context, pid, account, stay_sign, _sign, total_fee, out_trade_no);
				break;
			case 3:
				ToastUtil.show(context,"订单已被处理");
				SPUtils.storePayInfo(context, pid, account, stay_sign, _sign, total_fee, out_trade_no);
				break;
			case 4:
				ToastUtil.show(context,"支付宝异步通知未到达，暂时保存同步信息");
				SPUtils.storePayInfo(context, pid, account, stay_sign, _sign, total_fee, out_trade_no);
				break;
			case 5:
				ToastUtil.show(context,"总金额与支付宝异步通知的金额不一致");
				SPUtils.storePayInfo(context, pid, account, stay_sign, _sign, total_fee, out_trade_no);
				break;
			// Any other state shows nothing and stores nothing.
			default:
				break;
			}
		} catch (JSONException e) {
			// Unparseable JSON stores the order for a later check, as a failed request does.
			e.printStackTrace();
			ToastUtil.show(context,"网络繁忙，暂存商品订单的信息，请打开订单查询");
			SPUtils.storePayInfo(context, pid, account, stay_sign, _sign, total_fee, out_trade_no);
		}

	}
}
