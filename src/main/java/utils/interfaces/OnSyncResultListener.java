package utils.interfaces;

/** Result of SyncDevice. */
public interface OnSyncResultListener {
	void onSyncResultSuc();

	void onSyncResultFail();
}
