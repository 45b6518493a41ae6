package utils.objects;

/**
 * Parses the string the pay SDK returns: "resultStatus={9000};memo={...};result={...}" (in any
 * order). A missing part reads as "".
 */
public class PayResult {
	private String resultStatus, result;

	public PayResult(String rawResult) {
		resultStatus = value(rawResult, "resultStatus");
		result = value(rawResult, "result");
	}

	private static String value(String raw, String key) {
		int start = raw == null ? -1 : raw.indexOf(key + "={");
		if (start < 0) {
			return "";
		}
		start += key.length() + 2;
		int end = raw.indexOf("};", start);
		if (end < 0) {
			end = Math.max(start, raw.lastIndexOf('}'));
		}
		return raw.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
