package linktop.bw.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import linktop.bw.activity.DevManageActivity;

/**
 * 休眠设置结果: sent (with "pid") when a sleep-mode setting was stored or the watch reported it
 * done; DevManageActivity then shows the stored setting again.
 */
public class SleepSetReceiver extends BroadcastReceiver {
    public static final String ACTION = "action_sleep_set";
    private final DevManageActivity activity;

    public SleepSetReceiver(DevManageActivity activity) {
        this.activity = activity;
    }

    public IntentFilter getFilter() {
        return new IntentFilter(ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.isSetSleeping();
    }
}
