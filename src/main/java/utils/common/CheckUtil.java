/*
 * Input helpers that cap an EditText's length and check text content and email format.
 */
package utils.common;

import android.text.InputFilter;
import android.util.Patterns;
import android.widget.EditText;

/**
 * 输入检查
 */
public class CheckUtil {

	/** 限制输入长度 */
	public static void insertLimit(EditText editText, int maxLength) {
		// Replaces any filters already on the field rather than adding to them.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
	}

	/** 含有文字、数字以外的字符（符号、空格、表情）为非法 */
	public static boolean isCharIllegal(String text) {
		// An empty string matches, so it counts as legal.
		return !text.matches("[\\p{L}\\p{N}]*");
	}

	/** 邮箱格式 */
	public static boolean isEmail(String text) {
		return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}
}
