/*
 * Downloads the account's bill records, groups them under month headers, stores each bill locally,
 * and hands the list and each bill's order goods to a callback. doInBackground queries trades up
 * to tomorrow and, on status 200, runs parseState on the worker thread, so the onGetTradeInfo
 * callbacks fire there too. Failure toasts are posted through the activity's runOnUiThread. The
 * context must be a PackBillActivity, whose dialog onPostExecute hides in every case.
 * setOnGetTradeInfo must be called before execute, because the success and failure paths call info
 * without a null check.
 */
package utils.nets;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.example.kidproject.R;
import com.zendatro.API.CSSResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import linktop.bw.activity.PackBillActivity;
import linktop.bw.uis.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.ConvertUtil;
import utils.common.LogUtils;
import utils.common.OrderToJson;
import utils.db.BillInfoDBManager;
import utils.objects.BillInfoBean;
import utils.objects.OrderGoodsBean;

/**
 * 获取服务器上账单信息
 */
public class GetAccountTradeAsync extends AsyncTask<String, Void, CSSResult<Integer, String>> {
	private Context context;
	private PackBillActivity pba;
	private ArrayList<BillInfoBean> list = new ArrayList<>();
	private String account;
	private ArrayList<String> dateList=new ArrayList<>();
	private HashMap<String, ArrayList<OrderGoodsBean>> hashMap=new HashMap<String, ArrayList<OrderGoodsBean>>();
	private onGetTradeInfo info;
	public GetAccountTradeAsync(Context context, String account) {
		this.context = context;
		// The cast throws ClassCastException at construction if the context is any other type.
		pba=(PackBillActivity) context;
		this.account=account;
	}

	@Override
	protected CSSResult<Integer, String> doInBackground(String... params) {
		// The end of the queried range is one day after now, formatted by ConvertUtil.newTomorrow.
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.add(Calendar.DAY_OF_MONTH, 1);// 今天的时间加一天
		Date date = c.getTime();
		String endate = ConvertUtil.newTomorrow(date);
		CSSResult<Integer, String> result = HttpUtils.newInstance(
				context.getApplicationContext()).trade_info("account",account, "2015-11-01",endate);
		if (result.getStatus() == 200) {
			parseState(result.getResp());
		} else if (result.getStatus() == -1) {
			pba.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					ToastUtil.show(context, R.string.check_net);
				}
			});
			info.isSucc(false);
		} else {
			pba.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					ToastUtil.show(context, "获取账单失败");
				}
			});
			info.isSucc(false);
		}
		// Always returns null, because all reporting has already happened in this method;
		// onPostExecute only hides the dialog.
		return null;
	}
	
	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		pba.hideDialog();
	}

	/**
	 * For state 0, every key of trade_result is a trade number that must also exist in trade_info
	 * and trade_pid, or the JSONException ends parsing with isSucc(false). State 1 reports success
	 * without a list; other states report nothing.
	 */
	private synchronized void parseState(String body) {
		LogUtils.e("body="+body);
		try {
			JSONObject json=new JSONObject(body);
			int state=json.optInt("state");
			if(state==0){
				JSONObject trade_result=json.getJSONObject("trade_result");
				JSONObject trade_info=json.getJSONObject("trade_info");
				JSONObject trade_pid=json.getJSONObject("trade_pid");
				Iterator<String>keys=trade_result.keys();
				while(keys.hasNext()){
					String trade_no=keys.next();
					dateList.add(trade_no);
				}
				// Sorting the trade numbers as strings and then reversing them gives descending
				// order. The month headers below rely on trades from the same month sitting next
				// to each other.
				Collections.sort(dateList);
				Collections.reverse(dateList);
				String dateRecord="";
				for (int i = 0; i < dateList.size(); i++) {
					String trade_no=dateList.get(i);
					int trade_state=trade_result.getInt(trade_no);
					String goods_info=trade_info.getString(trade_no);
					String pid=trade_pid.getString(trade_no);
					ArrayList<OrderGoodsBean>order=OrderToJson.getOrder(goods_info);
					hashMap.put(trade_no, order);
					// The first ten characters of the trade number are read as a long and turned
					// into a date string. The part before its first "-" is parsed as an integer
					// and suffixed with 月, so "05" yields "5月".
					String date=ConvertUtil.convertToDate(Long.valueOf(trade_no.substring(0, 10)));
					String month=Integer.valueOf(date.split("-")[0])+"月";
					// A header bean with state -1, empty goods and setDateOnly(1) is inserted
					// whenever the label differs from the previous trade's label.
					if(!dateRecord.equals(month)){
						dateRecord=month;
						BillInfoBean month_bean=new BillInfoBean(trade_no, pid, account, -1, "", month, "");
						month_bean.setDateOnly(1);
						list.add(month_bean);
					}
					// The list item has an empty month, while the stored bean below carries both
					// the month and the date.
					BillInfoBean info_bean=new BillInfoBean(trade_no, pid, account, trade_state, goods_info, "", date);
					list.add(info_bean);
					BillInfoBean bean=new BillInfoBean(trade_no, pid, account, trade_state, goods_info, month,  date);
					// setInfo stages the bean in the manager, so it must come before updateByNo or
					// insert. The count of rows already holding this trade number decides which of
					// the two runs.
					BillInfoDBManager.getInstance(context).setInfo(bean);
					Cursor cursor=BillInfoDBManager.getInstance(context).selectByNo(trade_no);
					int count=cursor.getCount();
					cursor.close();
					if(count>0){
						BillInfoDBManager.getInstance(context).updateByNo(trade_no);
					}else{
						BillInfoDBManager.getInstance(context).insert();
					}
				}
				info.getTradeInfo(list, hashMap);
				info.isSucc(true);
			}else if(state==1){
				info.isSucc(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			info.isSucc(false);
		}
	}
	/**
	 * 账单信息回调接口
	 */
	public interface onGetTradeInfo{
		/**
		 * 返回账单列表和每个账单对应的订单列表
		 * @param list 账单列表和月份列表
		 * @param hashMap 订单列表
		 */
		public void getTradeInfo(ArrayList<BillInfoBean>list,HashMap<String, ArrayList<OrderGoodsBean>> hashMap);
		/**
		 * 账单是否获取成功
		 * @param flag 成功还是失败
		 */
		public void isSucc(boolean flag);
	}
	/**
	 * 设置账单信息回调接口
	 * @param info
	 */
	public void setOnGetTradeInfo(onGetTradeInfo info){
		this.info=info;
	}
}
