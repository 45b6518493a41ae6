/*
 * Removes everything stored locally for one device: its database rows, admin info, token list,
 * per-device preference keys and its image file.
 */
package utils.common;

import android.content.Context;

import utils.db.DeviceDBManager;

/**
 * 解绑/取消关注后清除该设备在本地的信息
 */
public class DelDevInfo {

	public static void del(Context context, String deviceId) {
		DeviceDBManager.getInstance(context).delByDevID(deviceId);
		SPUtils.removeAdminInfo(context, deviceId);
		SPUtils.clearTokenList(context, deviceId);
		String[] prefixes = { "simcode", "deviceFile", "imguri", SPUtils.TIMEFORMAT, SPUtils.SLEEPMODE,
				SPUtils.SLEEPSUCC, SPUtils.LOCINFO };
		for (String prefix : prefixes) {
			// Each key is the prefix followed by the device id, e.g. "simcode" + id.
			SPUtils.remove(context, prefix + deviceId);
		}
		FileUtil.deleteFile(Config.imagePath + deviceId);
	}
}
