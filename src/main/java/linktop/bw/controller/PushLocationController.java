/*
 * Runnable, run once per location push: it asks the server for the device's latest fix and, if
 * that fails, tells both command watchers of token tk with no location. On success it puts in a
 * reverse-geocoded address when one is found, stores a monitor-log row when tk is numeric, passes
 * the location to both watchers and broadcasts it with a notification. setGeo has to be called
 * before run for the lookup; without it searchAdr returns null and the server's address stays.
 */
package linktop.bw.controller;

import android.content.Context;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;

import org.json.JSONArray;

import utils.cmd.CmdWatcherFirst;
import utils.cmd.CmdWatcherFirstSms;
import utils.db.StoreMonitorLog;
import utils.objects.LocBean;
import utils.objects.PushMsgContent;

/**
 * 普通定位的推送: fetches the device's location, reverse-geocodes it, logs it, tells the command
 * watchers of this tk and shows it on the map ("locMessage").
 */
public class PushLocationController extends PushController implements Runnable {
    private final Context context;
    private final String pid;
    private final String tk;
    private final String operation;
    /**
     * Optional; while null the address from the server is kept.
     */
    private GeocodeSearch geocodeSearch;

    public PushLocationController(Context context, PushMsgContent pushMsgContent) {
        this.context = context;
        pid = pushMsgContent.getId();
        tk = pushMsgContent.getTk();
        operation = pushMsgContent.getOperation();
    }

    public void setGeo(GeocodeSearch geocodeSearch) {
        this.geocodeSearch = geocodeSearch;
    }

    @Override
    public void run() {
        JSONArray array = new JSONArray();
        LocBean locBean = getLoc(context, pid, operation, array);
        if (locBean == null) {
            // Both the direct and the SMS watcher hear of the failure under tk, with a null
            // location.
            CmdWatcherFirst.Instance().notifyWatched(tk, null, null, false);
            CmdWatcherFirstSms.Instance().notifyWatched(tk, null, null, false);
            return;
        }
        String searchadr = searchAdr(geocodeSearch, new LatLonPoint(locBean.latitude, locBean.longitude));
        // Only a found address replaces the server's one and sets the search flag.
        if (searchadr != null) {
            locBean.setAddress(searchadr);
            locBean.setSearch(true);
        }
        // The log row is keyed by the numeric push token.
        if (!TextUtils.isEmpty(tk) && TextUtils.isDigitsOnly(tk)) {
            // array holds the raw server JSON that getLoc appended, stored with the log row.
            StoreMonitorLog.getInstance(context).storeLocationDataToRemoteMonitor(pid, Integer.valueOf(tk),
                    locBean.getTimestamp(), locBean.getAddress(), "gps_loc", null, null, false, false,
                    array, operation);
        }
        CmdWatcherFirst.Instance().notifyWatched(tk, locBean, null, true);
        CmdWatcherFirstSms.Instance().notifyWatched(tk, locBean, null, true);
        showMsg(locBean, context, true);
    }
}
