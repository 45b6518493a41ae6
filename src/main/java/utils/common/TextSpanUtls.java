package utils.common;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

/**
 * 文字中部分内容改变样式
 */
public class TextSpanUtls {

	/**
	 * @param text 全部文字
	 * @param highlight 要改变的文字，如 "次日"
	 * @param from 从 text 的该位置起查找 highlight
	 * @param sizeSp highlight 的字号(sp)
	 */
	public static SpannableStringBuilder getSpanString(String text, String highlight, int from, int sizeSp) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		int start = highlight == null || highlight.length() == 0 ? -1 : text.indexOf(highlight, from);
		if (start >= 0) {
			builder.setSpan(new AbsoluteSizeSpan(sizeSp, true), start, start + highlight.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
