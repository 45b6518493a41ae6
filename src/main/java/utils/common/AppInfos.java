/*
 * Reads the version code of an installed package through the PackageManager, using the calling
 * app's own package when none is given.
 */
package utils.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用信息
 */
public class AppInfos {

	private Context context;
	private String packageName;

	/**
	 * @param packageName 为 null 时取当前应用
	 */
	public AppInfos(Context context, String packageName) {
		this.context = context;
		this.packageName = packageName == null ? context.getPackageName() : packageName;
	}

	/** 获取应用版本号，找不到时为 -1 */
	public int getVersionCode() {
		try {
			// Flag 0 asks for no extra package details; an unknown package gives -1 instead of an
			// exception.
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}
}
