// Stand-in for the JPush SDK's cn.jpush.android.api.JPushInterface: no push service; push messages reach the app as the broadcasts below.
package cn.jpush.android.api;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
	public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
	public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

	private static final String PREFS = "jpush_standin";
	private static final String KEY_ID = "registration_id";

	/** Registers: makes the id if needed and announces it to the app, like the SDK does. */
	public static void init(Context context) {
		Intent intent = new Intent(ACTION_REGISTRATION_ID).setPackage(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, getRegistrationID(context));
		context.sendBroadcast(intent);
	}

	/** The registration id of this install, made once and kept. */
	public static synchronized String getRegistrationID(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = sp.getString(KEY_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
			sp.edit().putString(KEY_ID, id).commit();
		}
		return id;
	}
}
