package utils.interfaces;

import android.content.Context;

import utils.objects.UserInfo;

/** Result of AccountInfoTask: upload done, or the downloaded account document (may be null). */
public interface onGetInfoWithCssResultListenner {
	void upResult(boolean isSuccess);

	void downResult(Context context, byte[] data, UserInfo userInfo);
}
