/*
 * Replaces bracketed emotion codes in text with the matching characters from a fixed table,
 * through a shared singleton.
 */
package utils.common;

import android.content.Context;

/**
 * 表情：文字中的表情代码 [xx] 显示为对应的表情字符
 */
public class EmotionUtils {

	/** 表情代码与显示的表情 */
	private static final String[][] EMOTIONS = { { "[大笑]", "\uD83D\uDE00" }, { "[笑哭]", "\uD83D\uDE02" },
			{ "[色]", "\uD83D\uDE0D" }, { "[亲亲]", "\uD83D\uDE18" }, { "[哭]", "\uD83D\uDE22" },
			{ "[生气]", "\uD83D\uDE21" }, { "[赞]", "\uD83D\uDC4D" }, { "[玫瑰]", "\uD83C\uDF39" },
			{ "[爱心]", "\u2764" }, { "[庆祝]", "\uD83C\uDF89" } };

	private static EmotionUtils mInstance;

	public static synchronized EmotionUtils getInstance() {
		if (mInstance == null) mInstance = new EmotionUtils();
		return mInstance;
	}

	public CharSequence convertToEmoj(Context context, String text) {
		// A null text gives an empty result instead of throwing.
		if (text == null) return "";
		for (String[] emotion : EMOTIONS) {
			// Pairs are applied in table order over the whole string; replace is literal, so the
			// brackets need no escaping.
			text = text.replace(emotion[0], emotion[1]);
		}
		return text;
	}
}
