/*
 * Lazily created singleton ServiceConnection that captures the LinkTopPushService instance once
 * binding completes and forwards state strings to it. Until onServiceConnected runs, saveState
 * drops the value without any error.
 */
package com.zendatro.push;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class LkServiceConnection implements  ServiceConnection {
    private static LkServiceConnection lkServiceConnection = null;
    private LinkTopPushService setvice;
    private LinkTopPushService.Lkbinder lkbinder;
    public String TAG = "PushSdk";

    private LkServiceConnection() {
    }

    /**
     * Not synchronized. The first caller creates the instance, and every later caller gets that
     * same object.
     */
    public static LkServiceConnection initServiceConnection() {
        if (lkServiceConnection == null) {
            lkServiceConnection = new LkServiceConnection();
        }


        return lkServiceConnection;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.d(TAG, "onServiceConnected ");
        // This cast holds only for the local Lkbinder that LinkTopPushService.onBind returns.
        lkbinder = (LinkTopPushService.Lkbinder) iBinder;
        setvice = lkbinder.getService();

    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.d(TAG, "onServiceDisconnected ");

    }

    public void saveState(String state) {

        if (setvice != null) {
            setvice.saveState(state);
        }

    }

    public void handleMsg() {
    }

}
