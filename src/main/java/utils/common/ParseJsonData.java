package utils.common;

import java.util.Map;

import org.json.JSONObject;

/**
 * 生成json字符串
 */
public class ParseJsonData {

	/** 按 map 的顺序生成 json 对象字符串 */
	public static String makeJsonString(Map<String, Object> map) {
		return new JSONObject(map).toString();
	}
}
