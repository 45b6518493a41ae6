package utils.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the account document that AccountInfoTask uploads: JSON with the keys the download
 * side reads (accName, email, gender, img_r) plus the account.
 */
public class CssDocumentObject {
	private static final String[] KEYS = {"account", "accName", "email", "gender", "img_r"};

	public static CssDocumentObject newInstance() {
		return new CssDocumentObject();
	}

	/**
	 * fields: 0 account, 1 name, 2 e-mail, 3 gender, 4 head image ref; later slots are not used.
	 * With skipNull a null slot leaves its key out, otherwise it is written as "".
	 */
	public byte[] getBytearray(boolean skipNull, String[] fields) {
		JSONObject obj = new JSONObject();
		try {
			for (int i = 0; i < KEYS.length && i < fields.length; i++) {
				if (fields[i] != null || !skipNull) {
					obj.put(KEYS[i], fields[i] == null ? "" : fields[i]);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Android's default charset is UTF-8; the reader decodes with new String(bytes).
		return obj.toString().getBytes();
	}
}
