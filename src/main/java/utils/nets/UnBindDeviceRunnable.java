/*
 * Sends the unbind request on whichever thread runs it and reports the result to the handler. A
 * 200 is kept only when the body's state is 0. Any other state, a missing state, or an unparseable
 * body turns it into 400, while non-200 statuses pass through unchanged.
 */
package utils.nets;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zendatro.API.CSSResult;

import org.json.JSONObject;

/** Unbinds (binder) or unfollows a watch; posts what 7, arg1 0 unbind / 1 unfollow, Bundle "unbindDevice" (200 ok), "unbindDevId". */
public class UnBindDeviceRunnable implements Runnable {
    private Context context;
    private boolean isBind;
    private String deviceId;
    private Handler handler;

    public UnBindDeviceRunnable(Context context, boolean isBind, String deviceId, Handler handler) {
        this.context = context;
        this.isBind = isBind;
        this.deviceId = deviceId;
        this.handler = handler;
    }

    @Override
    public void run() {
        CSSResult<Integer, String> r = HttpUtils.newInstance(context).unbind(deviceId);
        int status = r.getStatus();
        try {
            // Because optInt defaults to -1, a body without a state field counts as a failure.
            if (status == 200 && new JSONObject(r.getResp()).optInt("state", -1) != 0) {
                status = 400;
            }
        } catch (Exception e) {
            status = 400;
        }
        Message msg = handler.obtainMessage(7, isBind ? 0 : 1, 0);
        Bundle bundle = new Bundle();
        bundle.putInt("unbindDevice", status);
        bundle.putString("unbindDevId", deviceId);
        msg.setData(bundle);
        msg.sendToTarget();
    }
}
