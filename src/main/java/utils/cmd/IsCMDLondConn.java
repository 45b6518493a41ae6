package utils.cmd;

import android.content.Context;
import android.os.AsyncTask;

import com.zendatro.API.CSSResult;

import org.json.JSONObject;

import utils.nets.HttpUtils;

/**
 * Asks the server whether the watch has a long connection now, and answers getState(viewId, state) on the UI
 * thread: "1" yes (send over the server), "0" no (send by SMS), "-1" unknown, "-2" network error.
 */
public class IsCMDLondConn extends AsyncTask<Integer, Void, String> {
    private Context context;
    private String deviceId;
    private onTcpState listener;
    private Integer viewId;

    public interface onTcpState {
        void getState(Integer viewId, String state);
    }

    public IsCMDLondConn(Context context, String deviceId, onTcpState listener) {
        this.context = context.getApplicationContext();
        this.deviceId = deviceId;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Integer... params) {
        viewId = params[0];
        CSSResult<Integer, String> r = HttpUtils.newInstance(context).isLongConn(deviceId);
        if (r.getStatus() == -1) {
            return "-2";
        }
        try {
            String state = new JSONObject(r.getResp()).optString("state");
            return "1".equals(state) || "0".equals(state) ? state : "-1";
        } catch (Exception e) {
            return "-1";
        }
    }

    @Override
    protected void onPostExecute(String state) {
        listener.getState(viewId, state);
    }
}
