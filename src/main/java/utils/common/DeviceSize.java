/*
 * Wraps a Context to read the screen density factor from its display metrics.
 */
package utils.common;

import android.content.Context;

/**
 * 屏幕参数
 */
public class DeviceSize {

	private Context context;

	public DeviceSize(Context context) {
		this.context = context;
	}

	/** 屏幕密度 */
	public float getDensity() {
		return context.getResources().getDisplayMetrics().density;
	}
}
