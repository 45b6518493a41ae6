package linktop.bw.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.example.kidproject.R;
import com.zendatro.API.CSSResult;

import linktop.bw.activity.BearApplication;
import linktop.bw.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.common.GpsCorrect;
import utils.common.LogUtils;
import utils.common.NotificationUtil;
import utils.common.SPUtils;
import utils.nets.HttpUtils;
import utils.objects.LocBean;
import utils.objects.PushMsgContent;
import utils.objects.TimeLineBean;

/**
 * 推送处理的公共部分: in-app broadcasts to MainActivity (MainReceiver → detalAction), notifications
 * that open MainActivity with the same action and extras, reverse geocoding and the device location.
 */
public abstract class PushController {

    /** Posts a notification; tapping it starts resultIntent. NotificationUtil uses one id for all. */
    public void initNotification(Context context, String title, String des, Intent resultIntent, int notifyId) {
        NotificationUtil.show(context, title, des, resultIntent);
    }

    /** 逆地址解析 (50 m); null when it fails. */
    public String searchAdr(GeocodeSearch geocodeSearch, LatLonPoint point) {
        if (geocodeSearch == null) {
            return null;
        }
        try {
            RegeocodeAddress address = geocodeSearch.getFromLocation(new RegeocodeQuery(point, 50, GeocodeSearch.AMAP));
            return address == null ? null : address.getFormatAddress();
        } catch (AMapException e) {
            LogUtils.e("searchAdr", "error:" + e.getErrorCode());
            return null;
        }
    }

    /** A location for the map ("locMessage"); notify also posts a notification that opens the map. */
    public void showMsg(LocBean loc, Context context, boolean notify) {
        String pid = loc.getDeviceid();
        sendToMain(context, new Intent("locMessage").putExtra("data", loc).putExtra("pid", pid),
                kidName(context, pid), loc.getAddress(), notify);
    }

    /** A new recording for the timeline ("listenerMsg"). */
    public void reflashTimeLine(String pid, TimeLineBean bean, Context context) {
        sendToMain(context, new Intent("listenerMsg").putExtra("data", bean).putExtra("pid", pid), null, null, false);
    }

    /**
     * Sends msg (action and extras, "pid" among them) to MainActivity as an in-app broadcast and,
     * with notify, as a notification.
     */
    protected void sendToMain(Context context, Intent msg, String title, String des, boolean notify) {
        context.sendBroadcast(new Intent(msg).setPackage(context.getPackageName()));
        if (notify) {
            initNotification(context, title, des, toMain(context, msg), 0);
        }
    }

    /** msg as the intent of a notification to MainActivity, whose onIntent hands it to detalAction. */
    protected Intent toMain(Context context, Intent msg) {
        // A data Uri of its own keeps each notification's PendingIntent, and so its extras, apart.
        return new Intent(msg).setClass(context, MainActivity.class).setData(Uri.parse("push:" + System.nanoTime()))
                .putExtra("notify", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /** False when this push (device and cb) was handled before: a push can arrive twice. */
    protected boolean isNewPush(Context context, PushMsgContent msg) {
        String key = msg.getId() + ":" + msg.getCb();
        if (SPUtils.getPushCB(context, key)) {
            return false;
        }
        SPUtils.putPushCB(context, key);
        return true;
    }

    /** The child's name of the device, or the app name. */
    protected String kidName(Context context, String pid) {
        String name = BearApplication.getInstance().getNameOfkid(context, pid);
        return TextUtils.isEmpty(name) ? context.getString(R.string.app_name) : name;
    }

    /** The device's latest fix from the server (GPS corrected); its JSON is put into raw. Null on failure. */
    protected LocBean getLoc(Context context, String pid, String cmd, JSONArray raw) {
        CSSResult<Integer, String> result = HttpUtils.newInstance(context).getGPSLoc(pid, true);
        Integer status = result.getStatus();
        if (status == null || 200 != status.intValue() || TextUtils.isEmpty(result.getResp())) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(result.getResp());
            raw.put(obj);
            double lat = obj.optDouble("latitude");
            double lng = obj.optDouble("longitude");
            int from = obj.optInt("from");
            if (from == 1) {// 坐标纠偏
                double[] arr = new GpsCorrect().transform(lat, lng);
                lat = arr[0];
                lng = arr[1];
            }
            LocBean loc = new LocBean(obj.optLong("timestamp"), lng, lat, obj.optInt("battery"),
                    obj.optString("addr"), from, obj.optInt("range"), pid, cmd);
            loc.setToken(obj.optString("token"));
            return loc;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
