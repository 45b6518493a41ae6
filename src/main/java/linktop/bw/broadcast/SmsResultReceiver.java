/*
 * Registered for the sent and delivered actions, it turns each broadcast into one callback:
 * success when the result code is RESULT_OK, the action telling which stage it is, and the
 * intent's extras.
 */
package linktop.bw.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * 短信发送结果: the sent / delivered PendingIntents of SMS commands to the watch; their extras
 * (tag, tf, token) go back to the listener.
 */
public class SmsResultReceiver extends BroadcastReceiver {
    public static final String ACTION_SEND = "action_msm_send";
    public static final String ACTION_DELIVERED = "action_msm_delivered";

    public interface OnSmsResult {
        void sendSmsResult(boolean sendSuccess, String action, Bundle bundle);
    }

    private OnSmsResult onSmsResult;

    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(ACTION_SEND);
        filter.addAction(ACTION_DELIVERED);
        return filter;
    }

    public void setOnSendSmsResultListener(OnSmsResult onSmsResult) {
        this.onSmsResult = onSmsResult;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener set the result is dropped; a missing extras bundle is replaced by an
        // empty one, so the callback never gets null.
        if (onSmsResult != null) {
            Bundle bundle = intent.getExtras();
            onSmsResult.sendSmsResult(getResultCode() == Activity.RESULT_OK, intent.getAction(),
                    bundle != null ? bundle : new Bundle());
        }
    }
}
