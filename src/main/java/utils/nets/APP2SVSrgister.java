/*
 * Runs the SMS-code registration calls as background tasks. Each public method builds a
 * Register2SVSTask with a server method name, alternating key/value arguments and a message what
 * code. The task calls HttpUtils.svs, reads the integer state from the JSON reply, and posts
 * "<status>l<state>" to the caller's handler on the UI thread.
 */
package utils.nets;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.zendatro.API.CSSResult;

import org.json.JSONObject;

/** Registration by SMS code. Each reply goes to the handler as obj "<status>l<state>". */
public class APP2SVSrgister {
    private Context context;

    private APP2SVSrgister(Context context) {
        // Only the application context is kept, so running tasks hold no Activity.
        this.context = context.getApplicationContext();
    }

    public static APP2SVSrgister newInstance(Context context) {
        return new APP2SVSrgister(context);
    }

    /** Has the server send a code to the phone: what 0. */
    public void sendNum2SVS(String phone, Handler handler) {
        new Register2SVSTask(handler, 0, "svs_sendcode", "phone", phone).execute();
    }

    /** state 0 free, 1 no such number, 2 registered: what 1. */
    public void isRegister(String phone, Handler handler) {
        new Register2SVSTask(handler, 1, "svs_isregister", "phone", phone).execute();
    }

    /** state 0 registered, 1 already registered, 2 bad code, 3 bad number, 5 bad password: what 10. */
    public Register2SVSTask register(String phone, String password, String smsCode, Handler handler) {
        Register2SVSTask task = new Register2SVSTask(handler, 10, "svs_register", "phone", phone, "psw", password, "code", smsCode);
        task.execute();
        // Returned so the caller can stop it later with finishRegister2SVSTask.
        return task;
    }

    public void finishRegister2SVSTask(Register2SVSTask task) {
        if (task != null) {
            // cancel(true) interrupts the background call and skips onPostExecute, so no message
            // is posted.
            task.cancel(true);
        }
    }

    public class Register2SVSTask extends AsyncTask<Void, Void, String> {
        private Handler handler;
        private int what;
        private String method;
        /**
         * Flat key, value, key, value list, e.g. "phone", number, "psw", password, "code", code.
         */
        private String[] kv;

        Register2SVSTask(Handler handler, int what, String method, String... kv) {
            this.handler = handler;
            this.what = what;
            this.method = method;
            this.kv = kv;
        }

        @Override
        protected String doInBackground(Void... params) {
            CSSResult<Integer, String> r = HttpUtils.newInstance(context).svs(method, kv);
            int state = -1;
            try {
                // A body that won't parse, or a missing state, leaves -1. The status is passed
                // through unchanged, e.g. status 200 and state 2 give "200l2".
                state = new JSONObject(r.getResp()).optInt("state", -1);
            } catch (Exception e) {
            }
            return r.getStatus() + "l" + state;
        }

        @Override
        protected void onPostExecute(String result) {
            // The what code lets one handler tell the three calls apart.
            handler.obtainMessage(what, result).sendToTarget();
        }
    }
}
