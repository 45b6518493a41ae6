/*
 * Moves one account document to or from the server on a background thread and reports the outcome
 * to the listener on the UI thread. The isUpload flag picks both the HttpUtils call and the
 * callback. Uploads report only a success flag; downloads pass the received bytes along with the
 * caller's UserInfo.
 */
package utils.nets;

import android.content.Context;
import android.os.AsyncTask;

import com.zendatro.API.CSSResult;

import utils.interfaces.onGetInfoWithCssResultListenner;
import utils.objects.UserInfo;

/**
 * Uploads or downloads an account's document (JSON accName, gender, email, img_r) kept on the server under the
 * account's number.
 */
public class AccountInfoTask extends AsyncTask<Void, Void, CSSResult<Integer, byte[]>> {
    private boolean isUpload;
    private String phone, deviceId;
    private byte[] doc;
    private Context context;
    private UserInfo userInfo;
    private onGetInfoWithCssResultListenner listener;

    /** sync: always true (the document is synchronised with the server's copy). */
    public AccountInfoTask(boolean isUpload, boolean sync, String phone, byte[] doc, Context context, String deviceId,
                           UserInfo userInfo, onGetInfoWithCssResultListenner listener) {
        this.isUpload = isUpload;
        this.phone = phone;
        this.doc = doc;
        this.context = context;
        this.deviceId = deviceId;
        this.userInfo = userInfo;
        this.listener = listener;
    }

    @Override
    protected CSSResult<Integer, byte[]> doInBackground(Void... params) {
        HttpUtils http = HttpUtils.newInstance(context);
        if (isUpload) {
            CSSResult<Integer, Boolean> r = http.syncToServer(deviceId, phone, phone, doc, 1);
            // The upload's Boolean reply is dropped; only its status goes on, with a null body.
            return new CSSResult<Integer, byte[]>(r.getStatus(), null);
        }
        return http.syncFromServer(deviceId, phone, doc, 1);
    }

    @Override
    protected void onPostExecute(CSSResult<Integer, byte[]> result) {
        // With no listener the result is simply discarded.
        if (listener == null) {
            return;
        }
        if (isUpload) {
            // Only status 200 counts as a successful upload.
            listener.upResult(result.getStatus() == 200);
        } else {
            listener.downResult(context, result.getResp(), userInfo);
        }
    }
}
