// Stand-in for Umeng analytics' com.umeng.analytics.MobclickAgent: records nothing, sends nothing.
package com.umeng.analytics;

import java.util.Map;

import android.content.Context;

public class MobclickAgent {

	public static void setDebugMode(boolean debug) {
	}

	public static void setSessionContinueMillis(long millis) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
	}
}
