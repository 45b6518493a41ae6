/*
 * Reports a follow request's success, with device, account and mobile, or its failure.
 */
package utils.interfaces;

/** Result of FollowDeviceRequestAsync. */
public interface OnFollowResultListener {
	void onFollowRequestSuccess(String deviceId, String account, String mobile);

	void onFollowRequestFail();
}
