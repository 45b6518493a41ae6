/*
 * Turns a QueryStatusBean into an ordered list of display rows, each a one-entry map from a
 * field's label to its value. Fields are checked in a fixed order, and a field is skipped when
 * notNull rejects its label or value. Some values are reformatted: call_state codes become words,
 * minutes and money get unit suffixes, and the money row may carry an extra "tvcolor" key.
 */
package utils.nets;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import utils.objects.QueryStatusBean;

/**
 * 处理查询状态
 * 
 */
public class ProcessQueryStatus {

	/**
	 * Rows come out in the order checked here, record_num first and money last, which is the
	 * reverse of the order the bean constructor takes its values. For example, a bean where only
	 * money and minute pass gives [{minute label: "…分钟"}, {money label: "…元"}].
	 */
	public static ArrayList<HashMap<String, String>> getListMap(QueryStatusBean bean) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		if (notNull(bean.getRecord_num_title(), bean.getRecord_num())) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(bean.getRecord_num_title(), bean.getRecord_num());
			list.add(map);
		}
		if (notNull(bean.getRec_num_title(), bean.getRec_num())) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(bean.getRec_num_title(), bean.getRec_num());
			list.add(map);
		}
		if (notNull(bean.getSen_num_title(), bean.getSen_num())) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(bean.getSen_num_title(), bean.getSen_num());
			list.add(map);
		}
		if (notNull(bean.getEnd_time_title(), bean.getEnd_time())) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(bean.getEnd_time_title(), bean.getEnd_time());
			list.add(map);
		}
		if (notNull(bean.getDeduct_time_title(), bean.getDeduct_time())) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(bean.getDeduct_time_title(), bean.getDeduct_time());
			list.add(map);
		}
		if (notNull(bean.getCall_state_title(), bean.getCall_state())) {
			HashMap<String, String> map = new HashMap<String, String>();
			String call_state = bean.getCall_state();
			// "1" becomes "关闭" and "0" becomes "开通"; any other code is shown unchanged.
			if (call_state.equals("1")) {
				call_state = "关闭";
			} else if (call_state.equals("0")) {
				call_state = "开通";
			}
			map.put(bean.getCall_state_title(), call_state);
			list.add(map);
		}
		if (notNull(bean.getPkg_num_title(), bean.getPkg_num())) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(bean.getPkg_num_title(), bean.getPkg_num());
			list.add(map);
		}
		if (notNull(bean.getPkg_out_mins_title(), bean.getPkg_out_mins())) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(bean.getPkg_out_mins_title(), bean.getPkg_out_mins());
			list.add(map);
		}
		if (notNull(bean.getPkg_in_mins_title(), bean.getPkg_in_mins())) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(bean.getPkg_in_mins_title(), bean.getPkg_in_mins());
			list.add(map);
		}
		if (notNull(bean.getMinute_title(), bean.getMinute())) {
			HashMap<String, String> map = new HashMap<String, String>();
			// e.g. a minute value of "30" is shown as "30分钟".
			map.put(bean.getMinute_title(), bean.getMinute() + "分钟");
			list.add(map);
		}
		if (notNull(bean.getMoney_title(), bean.getMoney())) {
			HashMap<String, String> map = new HashMap<String, String>();
			// The money value must be numeric text; Float.valueOf throws NumberFormatException
			// otherwise, and this method does not catch it.
			Float m = Float.valueOf(bean.getMoney());
			// Example: 1.5 gives tvcolor "lownTown", 0 or a negative value gives "lownZero", and 2
			// or more adds no tvcolor. This row can therefore hold two entries.
			if (m < 2) {
				if (m > 0) {
					map.put("tvcolor", "lownTown");
				} else {
					map.put("tvcolor", "lownZero");
				}
			}
			// e.g. "1.5" is shown as "1.5元".
			map.put(bean.getMoney_title(), bean.getMoney() + "元");
			list.add(map);
		}
		return list;
	}

	/**
	 * 字段和值不为null
	 * 
	 * @param title
	 * @param value
	 * @return
	 */
	private static boolean notNull(String title, String value) {
		// The check looks for "null" anywhere in the text, so both the literal "null" and any
		// longer string containing it are rejected, as are empty strings.
		return !TextUtils.isEmpty(title) && !title.contains("null") && !TextUtils.isEmpty(value)
				&& !value.contains("null");
	}
}
