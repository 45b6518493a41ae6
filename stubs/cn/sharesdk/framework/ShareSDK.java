// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK: nothing to set up, reaches no server.
package cn.sharesdk.framework;

import java.util.HashMap;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static void setPlatformDevInfo(String platform, HashMap<String, Object> info) {
	}
}
