/*
 * Foreground Android service that clients bind to in order to reach the service object and store a
 * state string in it. A background thread logs that state every five minutes until onDestroy
 * interrupts it. Binding returns a local Binder whose getService hands back the service itself, so
 * the cast a client makes works only inside the same process. A RemoteCallbackList subclass adds
 * logging when a registered callback's process dies.
 */
package com.zendatro.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteCallbackList;
import android.util.Log;

import com.example.kidproject.R;

public class LinkTopPushService extends Service  {
    public String TAG = "PushSdk";
    public String str_state = null;
    private final Lkbinder lkbinder = new Lkbinder();
    private HandleThread handleThread;


    @Override
    public IBinder onBind(Intent intent) {
        Log.wtf(TAG,"LinkTopPushService onbind");
        return lkbinder;
    }
    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
    }

    @TargetApi(16)
    @Override
    public void onCreate() {

        // Runs as a foreground service with notification id 1 and only the launcher icon.
        // Notification.Builder.build needs API level 16, hence the @TargetApi(16) annotation.
        startForeground(1, new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).build());

        super.onCreate();
        Log.wtf(TAG,"LinkTopPushService oncreat");
        // The logger thread runs until onDestroy interrupts it.
        handleThread = new HandleThread();
        handleThread.start();

    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The interrupt cuts short the thread's wait so that run returns. Without it, the thread
        // would keep logging after the service is gone.
        handleThread.interrupt();
        Log.wtf(TAG,"LinkTopPushService destroy");
    }


    /**
     * Stores the string that the logger thread prints on its next wake-up.
     */
    public void saveState(String state){
       this.str_state = state;
    }

    /**
     * The private constructor leaves the service's final field as the only instance, so every
     * onBind returns the same binder.
     */
    public class Lkbinder extends Binder{

        private Lkbinder() {
        }

        public LinkTopPushService getService(){
            return LinkTopPushService.this;
        }

    }

    private class CusRemoteCallbackList<E extends IInterface> extends RemoteCallbackList<E> {

        @Override
        public void onCallbackDied(E callback) {
            Log.v("PushService", "CusRemoteCallbackList onCallbackDied 1");
            super.onCallbackDied(callback);
        }

        @Override
        public void onCallbackDied(E callback, Object cookie) {
            Log.v("PushService", "CusRemoteCallbackList onCallbackDied 2");
            super.onCallbackDied(callback, cookie);
        }

    }

    // Keep-alive logger: prints the saved state every five minutes
    class HandleThread extends Thread{
        public void run() {
            super.run();

            while (true){
                // No code calls notify on this monitor, so the wait acts as a 300000 ms
                // (five-minute) sleep that an interrupt can end early.
                synchronized (this){
                    try {
                        System.err.println("LinkTopPushService is alive"+"state:"+str_state);
                        // An interrupt (onDestroy) prints the stack trace and ends the thread.
                        wait(1000*60*5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }
    }

}
