/*
 * Queries a device's service status in the background and hands the result to a listener as
 * display rows. doInBackground calls query_cms_status for the pid given to the constructor.
 * onPostExecute, on the UI thread, first hides the fragment's dialog. On status 200 it parses the
 * reply into a QueryStatusBean and turns that into a list of one-entry maps through
 * ProcessQueryStatus.getListMap. The listener from setOnGetQueryDevStatus must be set before the
 * task finishes; it gets the map list and then isSucc(true), or only isSucc(false) after a failed
 * request or bad JSON.
 */
package utils.nets;

import android.content.Context;
import android.os.AsyncTask;

import com.example.kidproject.R;
import com.zendatro.API.CSSResult;

import java.util.ArrayList;
import java.util.HashMap;

import linktop.bw.fragment.PackQueryFragment;
import linktop.bw.uis.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.LogUtils;
import utils.objects.QueryStatusBean;

/**
 * 获取查询状态
 * 
 */
public class GetQueryDevStatusAsync extends AsyncTask<String, Void, CSSResult<Integer, String>> {

	private Context context;

	private String pid;

	private onGetQueryDevStatus info;
	/**
	 * Its dialog is hidden first in onPostExecute, whatever the outcome.
	 */
	private PackQueryFragment packQueryFragment;

	public GetQueryDevStatusAsync(Context context, String pid, PackQueryFragment packQueryFragment) {
		this.context = context;
		this.pid = pid;
		this.packQueryFragment = packQueryFragment;
	}

	@Override
	protected CSSResult<Integer, String> doInBackground(String... params) {
		// Arguments passed to execute() are ignored; the device id comes from the constructor.
		CSSResult<Integer, String> result = HttpUtils.newInstance(context.getApplicationContext()).query_cms_status(pid);// 手表ID
		LogUtils.e("result=" + result.getStatus() + " resp=" + result.getResp(), "id=" + pid);
		return result;
	}

	@Override
	protected void onPostExecute(CSSResult<Integer, String> result) {
		packQueryFragment.hideDialog();
		if (result.getStatus() == 200) {
			parseState(result.getResp());
		} else {
			// Status -1 shows the check_net string; any other non-200 status shows a generic
			// failure toast.
			if (result.getStatus() == -1) {
				ToastUtil.show(context, R.string.check_net);
			} else {
				ToastUtil.show(context, "请求数据失败");
			}
			info.isSucc(false);

		}
	}

	/**
	 * Each field's display label sits in the "title" object, and its value sits at the top level
	 * under the same key. A missing "title" makes getJSONObject throw, which ends in
	 * isSucc(false). A missing individual field becomes an empty string through optString and is
	 * later dropped as a row.
	 */
	private void parseState(String body) {
		LogUtils.w("json == null", "body = " + body);
		try {
			JSONObject json = new JSONObject(body);
			JSONObject titleJsonObject = json.getJSONObject("title");
			String money_title = titleJsonObject.optString("money");
			String minute_title = titleJsonObject.optString("minute");
			String pkg_in_mins_title = titleJsonObject.optString("pkg_in_mins");
			String pkg_out_mins_title = titleJsonObject.optString("pkg_out_mins");
			String pkg_num_title = titleJsonObject.optString("pkg_num");
			String call_state_title = titleJsonObject.optString("call_state");
			String deduct_time_title = titleJsonObject.optString("deduct_time");
			String end_time_title = titleJsonObject.optString("end_time");
			String sen_num_title = titleJsonObject.optString("sen_num");
			String rec_num_title = titleJsonObject.optString("rec_num");
			String record_num_title = titleJsonObject.optString("record_num");
			String cmd_title = titleJsonObject.optString("cmd");

			String money = json.optString("money");
			String minute = json.optString("minute");
			String pkg_in_mins = json.optString("pkg_in_mins");
			String pkg_out_mins = json.optString("pkg_out_mins");
			String pkg_num = json.optString("pkg_num");
			String call_state = json.optString("call_state");
			String deduct_time = json.optString("deduct_time");
			String end_time = json.optString("end_time");
			String sen_num = json.optString("sen_num");
			String rec_num = json.optString("rec_num");
			String record_num = json.optString("record_num");
			String cmd = json.optString("cmd");

			// The argument order here and in setTitleName must match field by field, or values
			// would be shown under the wrong labels.
			QueryStatusBean bean = new QueryStatusBean(money, minute, pkg_in_mins, pkg_out_mins, pkg_num, call_state,
					deduct_time, end_time, sen_num, rec_num, record_num, cmd);

			bean.setTitleName(money_title, minute_title, pkg_in_mins_title, pkg_out_mins_title, pkg_num_title,
					call_state_title, deduct_time_title, end_time_title, sen_num_title, rec_num_title,
					record_num_title, cmd_title);

			// Rows whose label or value is empty or contains "null" are left out of this list.
			ArrayList<HashMap<String, String>> map = ProcessQueryStatus.getListMap(bean);
			info.getQueryDevStatusMap(map);
			// The map is delivered before isSucc(true). On a JSONException only isSucc(false) is
			// called.
			info.isSucc(true);
		} catch (JSONException e) {
			e.printStackTrace();
			info.isSucc(false);
		}
	}

	public void setOnGetQueryDevStatus(onGetQueryDevStatus info) {
		this.info = info;
	}

	public interface onGetQueryDevStatus {
		public void getQueryDevStatus(ArrayList<QueryStatusBean> list);

		public void getQueryDevStatusMap(ArrayList<HashMap<String, String>> map);

		public void isSucc(boolean isSucc);
	}

}
