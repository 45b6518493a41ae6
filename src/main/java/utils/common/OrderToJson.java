/*
 * Converts between a list of OrderGoodsBean and a JSON array string in which each element is an
 * object of six string fields: code, price, minute, rec_num, month_num and num. change and
 * getOrder use the same keys, so a list written by change reads back through getOrder.
 */
package utils.common;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.objects.OrderGoodsBean;

public class OrderToJson {

	/**
	 * Returns "[]" for an empty list and throws NullPointerException for a null one. A null field
	 * is left out of its object, because JSONObject.put with a null value removes the key.
	 */
	public static String change(ArrayList<OrderGoodsBean> orderList) {

		try {
			JSONArray jsonArray = new JSONArray();
			for (int i = 0, isize = orderList.size(); i < isize; i++) {
				OrderGoodsBean bean = orderList.get(i);

				String code = bean.getCode();
				String price = bean.getPrice();
				String minute = bean.getMinute();
				String rec_num = bean.getRec_num();
				String month_num = bean.getMonth_num();
				String num = bean.getNum();

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("code", code);
				jsonObject.put("price", price);
				jsonObject.put("minute", minute);
				jsonObject.put("rec_num", rec_num);
				jsonObject.put("month_num", month_num);
				jsonObject.put("num", num);

				jsonArray.put(jsonObject);
			}

			return jsonArray.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when a put throws JSONException, so callers get null instead of a string.
		return null;

	}

	/**
	 * Never returns null. Unparseable input gives an empty list, and an element missing a key
	 * stops parsing, so the list holds only the beans read before it.
	 */
	public static ArrayList<OrderGoodsBean> getOrder(String order) {

		ArrayList<OrderGoodsBean> orderList = new ArrayList<OrderGoodsBean>();

		try {
			JSONArray jsonArray = new JSONArray(order);

			for (int i = 0; i < jsonArray.length(); i++) {

				JSONObject jsonObject = jsonArray.getJSONObject(i);

				// getString also accepts numbers and booleans and returns their text, so a price
				// stored as 12.5 reads back as "12.5".
				String code = jsonObject.getString("code");
				String price = jsonObject.getString("price");
				String minute = jsonObject.getString("minute");
				String rec_num = jsonObject.getString("rec_num");
				String month_num = jsonObject.getString("month_num");
				String num = jsonObject.getString("num");

				OrderGoodsBean bean = new OrderGoodsBean(code, price, minute,
						rec_num, month_num, num);

				orderList.add(bean);
			}
			return orderList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return orderList;
	}

}
