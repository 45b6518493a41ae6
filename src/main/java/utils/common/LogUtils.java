/*
 * Thin wrappers over android.util.Log that drop every message while the public isDebug flag is
 * false; e(msg) uses the fixed tag.
 */
package utils.common;

import android.util.Log;

/**
 * 日志工具类，isDebug 为 false 时不输出
 */
public class LogUtils {

	public static boolean isDebug = true;
	private static final String TAG = "kidproject";

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		// String.valueOf turns a null message into the text "null".
		if (isDebug) Log.e(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (isDebug) Log.d(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (isDebug) Log.w(tag, String.valueOf(msg));
	}

	public static void wtf(String tag, String msg) {
		if (isDebug) Log.wtf(tag, String.valueOf(msg));
	}
}
