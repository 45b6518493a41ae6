package utils.interfaces;

/** Status code (200 ok, -1 network error) and body of a server call. */
public interface OnResultListener {
	void onResult(int resultCode, String body);
}
