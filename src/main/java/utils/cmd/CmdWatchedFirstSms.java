/*
 * Replaces run. The command is sent with the SMS flag, the token is registered in
 * CmdWatcherFirstSms, and the SMS is sent. The thread then waits up to 30 s for susccessSmsRecive
 * or failSmsRecive before either running the shared watch loop or giving up.
 */
package utils.cmd;

import android.os.Bundle;
import android.os.Handler;

import com.amap.api.services.geocoder.GeocodeSearch;

import linktop.bw.activity.BearApplication;
import linktop.bw.activity.MainActivity;
import linktop.bw.fragment.RealTimeTrackFragment;
import utils.common.TelUtils;

/**
 * The SMS form of CmdWatchedFirst: the server gives the command a token, the phone sends "<CMD>:<token>" to the
 * watch's SIM, then the answer is awaited as for CmdWatchedFirst. Adds -15 (SMS sent) and -14 (SMS failed, end).
 */
public class CmdWatchedFirstSms extends CmdWatchedFirst {
    private MainActivity activity;
    private int smsState;

    public CmdWatchedFirstSms(int cmdViewId, MainActivity activity, Handler handler, String deviceId, GeocodeSearch geocodeSearch) {
        super(cmdViewId, activity, handler, deviceId, geocodeSearch);
        this.activity = activity;
    }

    @Override
    protected CmdWatcherFirst registry() {
        // watch registers and later removes the token here instead of in CmdWatcherFirst.
        return CmdWatcherFirstSms.Instance();
    }

    @Override
    public void run() {
        tk = send(true);
        if (tk == null) {
            return;
        }
        // The thread is registered before the SMS goes out and removed again if the send does not
        // succeed.
        CmdWatcherFirstSms.Instance().add(tk, this);
        Bundle extras = new Bundle();
        extras.putString("tag", RealTimeTrackFragment.TAG);
        extras.putString("token", tk);
        try {
            TelUtils.sendMsmToWatch(activity, BearApplication.simCode, cmd.toUpperCase() + ":" + tk, extras);
            synchronized (this) {
                // A result that came in before this point skips the wait.
                if (smsState == 0) {
                    wait(30000);
                }
            }
        } catch (Exception e) {
            // A send error is treated as a failed SMS.
            smsState = -1;
        }
        // A 30 s wait with no result leaves smsState at 0, which is handled as a failure.
        if (smsState == 1) {
            post(RealTimeTrackFragment.smsSuccess, 0, null);
            watch();
        } else {
            CmdWatcherFirstSms.Instance().remove(tk);
            post(RealTimeTrackFragment.smsFail, 0, null);
        }
    }

    /**
     * Marks the SMS as sent and wakes the waiting run.
     */
    public synchronized void susccessSmsRecive() {
        smsState = 1;
        notifyAll();
    }

    public synchronized void failSmsRecive() {
        smsState = -1;
        notifyAll();
    }
}
