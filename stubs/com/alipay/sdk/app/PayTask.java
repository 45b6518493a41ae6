// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask: no billing service, every payment answers unpaid (user cancelled).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	/** Always unpaid: resultStatus 6001 (cancelled by the user), which, as in the SDK, carries no signed result. */
	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}

	public String getVersion() {
		return "15.8.40-standin";
	}
}
