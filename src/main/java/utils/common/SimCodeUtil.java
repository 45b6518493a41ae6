/*
 * Resolves the current device's SIM number into BearApplication.simCode from saved preferences or
 * the stored profile.
 */
package utils.common;

import linktop.bw.activity.BearApplication;
import utils.db.ProfileDBManager;
import utils.objects.ProfileBean;

/**
 * 刷新当前手表的 sim 卡号 BearApplication.simCode
 */
public class SimCodeUtil {

	private static SimCodeUtil mInstance;

	public static synchronized SimCodeUtil instance() {
		if (mInstance == null) mInstance = new SimCodeUtil();
		return mInstance;
	}

	/** 先取 SP 中存的号码，没有时取档案的 tel，再取 tid */
	public void modifyApplicationSimCode() {
		BearApplication app = BearApplication.getInstance();
		String pid = BearApplication.deviceId;
		String simCode = (String) SPUtils.get(app, "simcode" + pid, "");
		// Only a missing or empty saved number falls back; with no profile row the empty string is
		// kept.
		if ("".equals(simCode)) {
			ProfileBean profile = ProfileDBManager.getInstance(app).query(pid);
			if (profile != null) {
				String tel = profile.getTel();
				// A null or empty tel falls back to tid, which may itself be null.
				simCode = tel == null || "".equals(tel) ? profile.getTid() : tel;
			}
		}
		BearApplication.simCode = simCode;
	}
}
