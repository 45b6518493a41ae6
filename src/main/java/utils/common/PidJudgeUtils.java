/*
 * Classifies a device by its pid prefix, compared case-insensitively, and maps it to a support
 * type constant.
 */
package utils.common;

/**
 * 按设备 pid 判断设备型号。pid 以 "cah" 开头（不区分大小写）的为安徽电信版：
 * 没有拨号按钮，远程监听用电话方式。
 */
public class PidJudgeUtils {

	public static final String ANHUI_TEL_PREFIX = "cah";
	/** 支持类型：普通版 */
	public static final int SUPPORT_NORMAL = 1;
	/** 支持类型：安徽电信版 */
	public static final int SUPPORT_ANHUI_TEL = 2;

	public static boolean isAnHuiTel(String pid) {
		// A null pid counts as the normal version.
		return pid != null && pid.toLowerCase().startsWith(ANHUI_TEL_PREFIX);
	}

	public static int getSupport(String pid) {
		return isAnHuiTel(pid) ? SUPPORT_ANHUI_TEL : SUPPORT_NORMAL;
	}
}
