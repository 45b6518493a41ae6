/*
 * Loads trade records for a device pid from 2015-01-01 up to tomorrow and parses them on the
 * worker thread. Each record lands in a list ordered newest first with a header row per month, and
 * a map keyed by trade number holds its goods. Each record is also written to the local bill
 * database. The context must be a PackBillByPidActivity, used to post toasts to the UI thread and
 * to hide its dialog in onPostExecute. Listener methods are called from the worker thread, and the
 * listener must be set before execute.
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

import linktop.bw.activity.PackBillByPidActivity;
import linktop.bw.uis.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.ConvertUtil;
import utils.common.LogUtils;
import utils.common.OrderToJson;
import utils.db.BillInfoDBManager;
import utils.objects.BillInfoBean;
import utils.objects.OrderGoodsBean;

public class GetPidTradeAsync extends
		AsyncTask<String, Void, CSSResult<Integer, String>> {

	private Context context;
	private PackBillByPidActivity pkpa;
	private String pid = "";
	private ArrayList<BillInfoBean> list = new ArrayList<BillInfoBean>();
	private ArrayList<String> dateList = new ArrayList<String>();
	private HashMap<String, ArrayList<OrderGoodsBean>> hashMap = new HashMap<String, ArrayList<OrderGoodsBean>>();
	private onGetPidTrade info;

	public GetPidTradeAsync(Context context, String pid) {
		this.context = context;
		// The cast throws ClassCastException if the task is built with any other kind of context.
		this.pkpa = (PackBillByPidActivity) context;
		this.pid = pid;
	}

	@Override
	protected CSSResult<Integer, String> doInBackground(String... params) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.add(Calendar.DATE, 1);// 今天+1天
		Date date = c.getTime();
		String endate = ConvertUtil.newTomorrow(date);
		CSSResult<Integer, String> result = HttpUtils
				.newInstance(context.getApplicationContext()).trade_info("dev",
						pid, "2015-01-01", endate);
		if (result.getStatus() == 200) {
			parseState(result.getResp());
		} else if (result.getStatus() == -1) {
			pkpa.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ToastUtil.show(context, R.string.check_net);
				}
			});
			info.isSucc(false);
		} else {
			pkpa.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ToastUtil.show(context, "获取账单失败");
				}
			});
			info.isSucc(false);
		}
		// The result is always null, because all handling happens above and onPostExecute only
		// hides the dialog.
		return null;
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		pkpa.hideDialog();
	}

	/**
	 * list, dateList and hashMap only ever grow. They hold this run's data alone because an
	 * AsyncTask instance executes once.
	 */
	private synchronized void parseState(String body) {
		 LogUtils.e("body=" + body);
		try {
			JSONObject json = new JSONObject(body);
			int state = json.optInt("state");
			if (state == 0) {
				JSONObject trade_result = json.getJSONObject("trade_result");
				JSONObject trade_info = json.getJSONObject("trade_info");
				JSONObject trade_account = json.getJSONObject("trade_account");
				
				// Each key of trade_result is a trade number, and the loop looks it up in
				// trade_info and trade_account too. A key missing there throws, and isSucc(false)
				// follows.
				Iterator<String> keys = trade_result.keys();
				while (keys.hasNext()) {
					String trade_no = keys.next();
					dateList.add(trade_no);
				}
				
				// A string sort followed by a reverse gives descending order, so among
				// equal-length numbers "1450..." comes before "1420...".
				Collections.sort(dateList);// 升序
				Collections.reverse(dateList);// 反序
				
				String dateRecord = "";
				for (int i = 0; i < dateList.size(); i++) {
					String trade_no = dateList.get(i);
					int trade_state = trade_result.getInt(trade_no);
					String goods_info = trade_info.getString(trade_no);
					String account = trade_account.getString(trade_no);
					 LogUtils.e("---GetTrade...", "trade_state: " +
					 trade_state + ", goods_info: " + goods_info + "account: "
					 + account);

					ArrayList<OrderGoodsBean> order = OrderToJson
							.getOrder(goods_info);
					hashMap.put(trade_no, order);
					// The first ten characters of the trade number are turned into a date by
					// ConvertUtil.convertToDate.
					String date = ConvertUtil.convertToDate(Long
							.valueOf(trade_no.substring(0, 10)));
					// The first dash-separated field is parsed as an integer so "03" becomes 3,
					// giving the label "3月".
					String month = Integer.valueOf(date.split("-")[0]) + "月";
					// Because the list is sorted, a header row is added each time this label
					// changes. It has state -1, empty goods and dateOnly set to 1.
					if(!dateRecord.equals(month)){
						dateRecord = month;
						BillInfoBean month_bean = new BillInfoBean(trade_no, pid,
								account, -1, "", month, "");
						month_bean.setDateOnly(1);
						list.add(month_bean);
					}
					// The list row leaves month empty, while the database bean below carries both
					// month and date.
					BillInfoBean info_bean = new BillInfoBean(trade_no, pid,
							account, trade_state, goods_info, "", date);
					list.add(info_bean);
					BillInfoBean bean = new BillInfoBean(trade_no, pid, account,
							trade_state, goods_info, month, date);
					// setInfo stages the bean before updateByNo or insert, which take no bean. An
					// existing trade number is updated, not inserted again.
					BillInfoDBManager.getInstance(context).setInfo(bean);
					Cursor cursor = BillInfoDBManager.getInstance(context)
							.selectByNo(trade_no);
					int count = cursor.getCount();
					cursor.close();
					if (count > 0) {
						BillInfoDBManager.getInstance(context).updateByNo(trade_no);
					} else {
						BillInfoDBManager.getInstance(context).insert();
					}
				}
				// Reached only when state is 0; a nonzero state calls neither listener method, a
				// JSONException calls isSucc(false).
				info.getPidTrade(list, hashMap);
				info.isSucc(true);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			info.isSucc(false);
		}
	}

	public void setOnGetPidTrade(onGetPidTrade info) {
		this.info = info;
	}

	public interface onGetPidTrade {

		public void getPidTrade(ArrayList<BillInfoBean> list,
				HashMap<String, ArrayList<OrderGoodsBean>> map);

		public void isSucc(boolean isSucc);
	}
}
