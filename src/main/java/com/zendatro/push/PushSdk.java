/*
 * Singleton entry point that starts and binds LinkTopPushService through a caller-supplied
 * LkServiceConnection, and keeps an Observable set of push listeners. registerPush must come
 * before unRegisterPush, because unbinding uses the context and connection stored here.
 */
package com.zendatro.push;

import android.content.Context;
import android.content.Intent;

import java.util.Observable;
import java.util.Observer;

public class PushSdk {
    public String TAG = "PushSdk";

    private LkServiceConnection conn;

    private Context mContext;

    private PushObservable mPushObservable = new PushObservable();

    private static PushSdk ps = null;

    private PushSdk() {
    }

    public static PushSdk getInstance() {
        if (ps == null) {
            ps = new PushSdk();
        }
        return ps;
    }

    public boolean registerPush(Context context,
                                LkServiceConnection conn) {
        Intent mIntent = null;
        // Only the application context is kept, so this reference does not hold on to a caller's
        // activity.
        mContext = context.getApplicationContext();
        this.conn = conn;
        mIntent = new Intent(context, LinkTopPushService.class);
        // Starting the service before binding it keeps it running after unbinding, until it is
        // stopped.
        context.startService(mIntent);
        // Returns bindService's result: true when the system is bringing up or already has the
        // service.
        return context.bindService(mIntent,
                conn, Context.BIND_AUTO_CREATE);
    }

    public void unRegisterPush() {
        try {
            // Unbind failures are printed and swallowed. After the first call mContext is null, so
            // a repeat call's NullPointerException is caught here too.
            mContext.unbindService(conn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mContext = null;
    }


    /**
     * 注册push监听器
     */
    public void registerPushListener(Observer ob) {
        if (ob != null)
            mPushObservable.addObserver(ob);
    }

    /**
     * 取消注册push监听器
     */
    public void unRegisterPushListener(Observer ob) {
        if (ob != null)
            mPushObservable.deleteObserver(ob);
    }

    private class PushObservable extends Observable {
        public void notifyPush(Object data) {
            // Observable.notifyObservers does nothing unless the changed flag is set. It clears
            // the flag after notifying.
            setChanged();
            notifyObservers(data);
        }
    }
}
