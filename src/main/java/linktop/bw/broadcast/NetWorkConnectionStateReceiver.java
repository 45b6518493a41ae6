/*
 * Listens for connectivity broadcasts, reads the active network and calls MainActivity only when
 * connected-or-not differs from the static connect flag, which it then updates.
 */
package linktop.bw.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import linktop.bw.activity.MainActivity;

/**
 * 网络连接状态: keeps connect up to date and tells MainActivity when it changes.
 */
public class NetWorkConnectionStateReceiver extends BroadcastReceiver {
    /**
     * Static and shared by every instance; it starts true, so a first broadcast that finds a
     * connection reports nothing, while one that finds none reports false.
     */
    public static boolean connect = true;
    private final MainActivity mainActivity;

    public NetWorkConnectionStateReceiver(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public IntentFilter getIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network at all counts as disconnected.
        boolean isConnected = info != null && info.isConnected();
        if (isConnected != connect) {
            connect = isConnected;
            mainActivity.setInternetConnectState(isConnected);
        }
    }
}
