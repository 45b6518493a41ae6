/*
 * Sends SMS to a watch and calls its number; SMS outcomes come back as broadcasts limited to this
 * package, carrying the caller's extras.
 */
package utils.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;

/**
 * 给手表打电话、发短信
 */
public class TelUtils {

	public static final String ACTION_MSM_SEND = "action_msm_send";
	public static final String ACTION_MSM_DELIVERED = "action_msm_delivered";
	/**
	 * Shared counter that gives each PendingIntent its own request code.
	 */
	private static int requestCode = 0;

	/**
	 * 发短信给手表，发送/送达结果以广播 action_msm_send / action_msm_delivered 返回，带上 extras
	 * @throws IllegalArgumentException 号码或内容为空
	 */
	public static void sendMsmToWatch(Context context, String simCode, String message, Bundle extras) {
		SmsManager.getDefault().sendTextMessage(simCode, null, message,
				resultIntent(context, ACTION_MSM_SEND, extras), resultIntent(context, ACTION_MSM_DELIVERED, extras));
	}

	private static synchronized PendingIntent resultIntent(Context context, String action, Bundle extras) {
		// setPackage keeps the result broadcast inside this app.
		Intent intent = new Intent(action).setPackage(context.getPackageName()).putExtras(extras);
		// Without distinct request codes, intents of the same action would match, and
		// FLAG_UPDATE_CURRENT would overwrite the extras of a message still in flight.
		return PendingIntent.getBroadcast(context, requestCode++, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** 拨打手表电话 */
	public static void callToWatch(Context context, String simCode) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + simCode));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// ACTION_CALL dials at once and needs the CALL_PHONE permission; NEW_TASK allows a
		// non-Activity context.
		context.startActivity(intent);
	}
}
