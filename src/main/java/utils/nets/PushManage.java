/*
 * Runs a bind or an unbind as a one-shot AsyncTask and records the outcome through
 * SPUtils.setBindPushBoolean. A bind with an empty id is dropped before any task starts, and bind
 * results reach no listener. An unbind reports its status and body to the given listener.
 */
package utils.nets;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zendatro.API.CSSResult;

import utils.common.SPUtils;
import utils.interfaces.OnResultListener;

/** Binds the push registration id of this phone to the account on the server, and unbinds it (SP bind_state). */
public class PushManage {

    public void executeBindPush(Context context, final String registrationId) {
        if (TextUtils.isEmpty(registrationId)) {
            return;
        }
        new PushTask(context, true, null).execute(registrationId);
    }

    public void executeUnBindPush(Context context, OnResultListener listener) {
        new PushTask(context, false, listener).execute();
    }

    private static class PushTask extends AsyncTask<String, Void, CSSResult<Integer, String>> {
        private Context context;
        private boolean bind;
        private OnResultListener listener;

        PushTask(Context context, boolean bind, OnResultListener listener) {
            // Keeping only the application context means a pending task holds no activity.
            this.context = context.getApplicationContext();
            this.bind = bind;
            this.listener = listener;
        }

        @Override
        protected CSSResult<Integer, String> doInBackground(String... params) {
            HttpUtils http = HttpUtils.newInstance(context);
            // Only a bind reads params[0], since an unbind is executed with no arguments.
            return bind ? http.bindPush(params[0]) : http.unbindPush();
        }

        @Override
        protected void onPostExecute(CSSResult<Integer, String> result) {
            if (result.getStatus() == 200) {
                // On 200, the stored flag becomes true after a bind and false after an unbind.
                // Failures leave it unchanged.
                SPUtils.setBindPushBoolean(context, bind);
            }
            if (listener != null) {
                listener.onResult(result.getStatus(), result.getResp());
            }
        }
    }
}
