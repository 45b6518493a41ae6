/*
 * Receives the in-app push broadcasts listed in ACTIONS and passes each intent, with its action,
 * to MainActivity.detalAction with true and false as the last two arguments. The caller registers
 * it with the filter from getIntentFilter.
 */
package linktop.bw.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import linktop.bw.activity.MainActivity;

/**
 * 应用内推送广播: hands the push controllers' broadcasts to MainActivity.detalAction.
 */
public class MainReceiver extends BroadcastReceiver {
    /**
     * Each string becomes one action of the filter; an action not listed here never reaches
     * onReceive.
     */
    private static final String[] ACTIONS = {"recordMessage", "remote_monitor", "action_msg_feedback",
            "locMessage", "listenerMsg", "systemMsg", "refresh_or_stop_record", "goto_PackAty"};
    private final MainActivity mainActivity;

    public MainReceiver(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mainActivity.detalAction(intent, intent.getAction(), true, false);
    }
}
