package utils.interfaces;

/** Told by DevListUtil when the current device's info has been downloaded or read from the DB. */
public interface OnDevInfoDownLoadLitener {
	void downLoadDevInfoDone();
}
