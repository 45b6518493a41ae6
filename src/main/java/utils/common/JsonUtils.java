/*
 * Parses server JSON into app structures: a device array into maps holding "p" and "id", and one
 * device's detail object into a Device built field by field. Both methods catch JSONException and
 * return what they have: the entries parsed so far, or null for the detail.
 */
package utils.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.objects.Device;

/**
 * @Description:
 *               <p>
 *               Json工具类，解析json串
 *               </p>
 */
public class JsonUtils {

	/**
	 * @param jsonstr
	 * @return
	 * @Title: parseDeviceJson
	 * @Description: 解析设备json串
	 */
	public static ArrayList<HashMap<String, String>> parseDeviceJson(
			String jsonstr) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		// A null input yields an empty list rather than an exception.
		if (jsonstr != null) {
			try {
				JSONArray jsonarr = new JSONArray(jsonstr);
				for (int i = 0; i < jsonarr.length(); i++) {
					JSONObject jsonObject = jsonarr.getJSONObject(i);
					// getInt and getString throw when the key is missing or not convertible, which
					// stops the loop and returns only entries before it.
					int ptype = jsonObject.getInt("p");
					String devid = jsonObject.getString("id");
					// Only ids beginning with c or C are kept; other entries are skipped silently.
					if (devid.startsWith("c") || devid.startsWith("C")) {
						HashMap<String, String> hashMap = new HashMap<String, String>();
						// p is stored as text, so callers parse it back if they need the number.
						hashMap.put("p", "" + ptype);
						hashMap.put("id", devid);
						list.add(hashMap);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * @param resultString
	 * @return
	 * @Title: parseDevInfoJson
	 * @Description: 解析设备详情信息
	 */
	public static Device parseDevInfoJson(Context context, String devid,
			String resultString) {
		// Null or empty input returns null without parsing.
		if (resultString != null && !resultString.equals("")) {
			String birthday = null;
			String devName = null;
			String grade = null;
			String sex = null;
			String img_r = null;
			String qr_code = null;
			String timeformat = null;
			String sleepTime = null;
			String admin = null;
			String cmdmode = null;
			String cmdtime = null;
			try {
				// Each key is read only if present, so absent fields stay null in the Device.
				JSONObject jObject = new JSONObject(resultString);
				//生日  出生日期 "birthday": "1998-10-08T00:00:00",
				if (jObject.has("birthday")) {
					birthday = jObject.getString("birthday");
				}
				//设备名称  “devName”：“name”,
				if (jObject.has("devName")) {
					devName = jObject.getString("devName");
				}
				//年级  "grade": "四年级",
				if (jObject.has("grade")) {
					grade = jObject.getString("grade");
				}
				//性别 "sex": "女", 
				if (jObject.has("sex")) {
					sex = jObject.getString("sex");
				}
				//头像
				if (jObject.has("img_r")) {
					img_r = jObject.getString("img_r");
				}
				//二维码	
				if (jObject.has("qr_code")) {
					qr_code = jObject.getString("qr_code");
				}
				//时间制式
				if (jObject.has("timeFormat")) {
					timeformat = jObject.getString("timeFormat");
				}
				//休眠时间	
				if (jObject.has("sleepTime")) {
					sleepTime = jObject.getString("sleepTime");
				}
				//管理员
				if (jObject.has("adminacc")) {
					admin = jObject.getString("adminacc");
				}

				if (jObject.has("cmd_mode")) {
					cmdmode = jObject.getString("cmd_mode");
				}
				if (jObject.has("cmt")) {
					cmdtime = jObject.getString("cmt");
				}

				// The builder receives every field, null or not; devName is passed as the kid's
				// name and img_r as receipt.
				return new Device.Builder(context, devid).admin(admin)
						.birthday(birthday)
						.cmdmode(cmdmode).cmdtime(cmdtime).grade(grade)
						.nameOfKid(devName).qrCode(qr_code).receipt(img_r)
						.sex(sex).sleepTime(sleepTime).timeFormat(timeformat)
						.build();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		// Reached for empty input and for malformed JSON alike, so callers cannot tell the two
		// apart.
		return null;
	}

}
