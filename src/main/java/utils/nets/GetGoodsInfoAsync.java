/*
 * Requests the goods list for a pid and type on the worker thread. On the UI thread, a 200 reply
 * is parsed, each item is written to the local goods database, and the collected list is passed to
 * the listener. Status -1 shows the network check message, and any other status shows a fixed
 * failure toast without calling the listener.
 */
package utils.nets;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.example.kidproject.R;
import com.zendatro.API.CSSResult;

import java.util.ArrayList;

import linktop.bw.uis.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.db.GoodsInfoDBManager;
import utils.objects.GoodsBean;

public class GetGoodsInfoAsync extends
		AsyncTask<String, Void, CSSResult<Integer, String>> {

	private Context context;
	private String type = "";
	private String pid = "";
	private ArrayList<GoodsBean> goodsList = new ArrayList<GoodsBean>();
	private onGetGoodsInfo info;

	public GetGoodsInfoAsync(Context context, String pid, String type) {
		this.context = context;
		this.type = type;
		this.pid = pid;
	}

	@Override
	protected CSSResult<Integer, String> doInBackground(String... params) {
		return HttpUtils
				.newInstance(context.getApplicationContext()).goods_info(pid,
						type);
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		if (result.getStatus() == 200) {
			parseState(result.getResp());
		} else if (result.getStatus() == -1) {
			ToastUtil.show(context, R.string.check_net);
		} else {
			ToastUtil.show(context, "请求商品信息失败");
		}
	}

	/**
	 * The reply must have state 0. all_list is read as a string and parsed again as an array. If
	 * all_list is missing, an exception is thrown before state is checked, and the listener gets
	 * an empty list.
	 */
	private void parseState(String body) {
		try {
			JSONObject json = new JSONObject(body);
			int state = json.optInt("state");
			String data = json.getString("all_list");
			if (state == 0) {
				JSONArray jsonArray = new JSONArray(data);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String code = jsonObject.getString("code");
					String name = jsonObject.getString("name");
					String describe = jsonObject.getString("describe");
					String price = jsonObject.getString("price");
					String minute = jsonObject.getString("minute");
					String rec_num = jsonObject.getString("rec_num");
					String img_ref = jsonObject.getString("img_ref");
					String img_fn = jsonObject.getString("img_fn");
					String month_num = jsonObject.getString("month_num");
					GoodsBean bean = new GoodsBean(code, month_num, name,
							describe, price, minute, rec_num, img_ref, img_fn);

					// setInfo hands the bean to the manager first, because update and insert take
					// no bean of their own. The code is checked first, so an existing row is
					// updated instead of duplicated.
					GoodsInfoDBManager.getInstance(context).setInfo(bean);
					Cursor cursor = GoodsInfoDBManager.getInstance(context)
							.selectByCode(code);
					int count = cursor.getCount();
					// The cursor is closed before the write, leaving only its count in use.
					cursor.close();
					if (count > 0) {
						GoodsInfoDBManager.getInstance(context).update(code);
					} else {
						GoodsInfoDBManager.getInstance(context).insert();
					}
					goodsList.add(bean);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after the catch as well, so a JSON error partway through still delivers the items
		// parsed before it.
		info.getGoodsInfo(goodsList);
	}

	public void setOnGetGoodsInfo(onGetGoodsInfo info) {
		this.info = info;
	}

	public interface onGetGoodsInfo {
		public void getGoodsInfo(ArrayList<GoodsBean> goods);
	}
}
