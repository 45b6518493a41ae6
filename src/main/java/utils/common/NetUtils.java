/*
 * Opens a URL in whichever app handles ACTION_VIEW for it.
 */
package utils.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 网络相关
 */
public class NetUtils {

	/** 用系统浏览器打开链接 */
	public static void openWebByBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets a non-Activity context start the activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
