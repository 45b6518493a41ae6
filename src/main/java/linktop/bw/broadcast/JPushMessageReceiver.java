/*
 * Receives JPush broadcasts and routes them. Message broadcasts whose text contains "custom:" go
 * to a custom-message controller on a new thread. Other messages have their JSON extra parsed into
 * a PushMsgContent, and the operation part of its "cb" field picks a controller through the PushCb
 * enum; most controllers run on a new thread. Unknown operations, and any exception while
 * dispatching, show the content as a system message instead. Registration, notification, opened
 * and rich-push broadcasts are only logged, while connection changes clear the handler's pending
 * tasks and can start a repeating re-init.
 */
package linktop.bw.broadcast;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.services.geocoder.GeocodeSearch;
import com.zxing.view.ModifySimCodeWindow;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import linktop.bw.controller.PushCb;
import linktop.bw.controller.PushCustomMessageController;
import linktop.bw.controller.PushLocationController;
import linktop.bw.controller.PushPayMsgCotroller;
import linktop.bw.controller.PushRecord_DrivingController;
import linktop.bw.controller.PushRecord_ListenerController;
import linktop.bw.controller.PushReportController;
import linktop.bw.controller.PushSsyMsgCotroller;
import linktop.bw.controller.PushSystemMsgController;
import linktop.bw.controller.PushULocCotroller;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.LogUtils;
import utils.nets.HttpUtils;
import utils.objects.PushMsgContent;

@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class JPushMessageReceiver extends BroadcastReceiver {
    public static final String TAG = JPushMessageReceiver.class.getSimpleName();

    // Created with the receiver and used to schedule and cancel the JPush re-init runnable.
    private Handler mHandler = new Handler();
    // Holds the most recently started worker; each new dispatch overwrites it.
    private Thread thread;
    // Created lazily in initGeoSearch before updateContent runs, and passed to the location and
    // recording controllers.
    public GeocodeSearch geocodeSearch;

    // Sent on a bind push, carrying the device id under EXTRA_DEVID.
    public static final String ACTION_BIND_SUCCESS = "com.example.kidproject.bind_success";
    public static final String EXTRA_DEVID = "devid";

    private void updateContent(Context context, String pushContent) {

        // Creates the CSS API instance when it is missing, so the controllers started below find
        // it.
        boolean isCssApiNull = HttpUtils.newInstance(context).isCSSApiIsNull();
        if (isCssApiNull) {
            HttpUtils.newInstance(context).newCSSApi();
        }

        PushMsgContent pushMsgContent = new PushMsgContent();
        packPushContent(pushContent, pushMsgContent);
        String deviceid = pushMsgContent.getId();
        String operation = pushMsgContent.getOperation();
        LogUtils.wtf("**********updateContent", "*******************************cb:" + operation);
        // A cb without a second colon part leaves the operation unset, and nothing is dispatched.
        if (!TextUtils.isEmpty(operation)) {
            try {
                // valueOf throws for any name that is not in PushCb, and the catch below then
                // shows a system message. For example, a cb of "1:abc" is displayed rather than
                // dispatched.
                switch (PushCb.valueOf(operation)) {
                /** 前台录音 || 前台录音和定位 */
                case record_loc:
                case record:
                    PushRecord_ListenerController pushAudioController = new PushRecord_ListenerController(context, pushMsgContent, geocodeSearch);
                    thread = new Thread(pushAudioController);
                    thread.start();
                    break;
                /** 普通定位 */
                case normal_loc:
                    PushLocationController pushLocationController = new PushLocationController(context, pushMsgContent);
                    pushLocationController.setGeo(geocodeSearch);
                    thread = new Thread(pushLocationController);
                    thread.start();
                    break;
                /** 紧急定位 */
                case urgent_loc:
                    // Urgent location goes to a shared singleton on the receiving thread instead
                    // of a new thread.
                    PushULocCotroller.getInstance().insertMsg(context, pushMsgContent, geocodeSearch);
                    break;
                case bind:
                    context.sendBroadcast(new Intent(ACTION_BIND_SUCCESS).putExtra(EXTRA_DEVID, deviceid));
                    break;
                case sos_record:
                case hello_record:
                    PushRecord_DrivingController sosMsgContriller = new PushRecord_DrivingController(context, pushMsgContent);
                    thread = new Thread(sosMsgContriller);
                    thread.start();
                    break;
                case cmd_report:
                    PushReportController reportController = new PushReportController();
                    thread = new Thread(reportController);
                    // The report data is set after the Thread is built but before start, so it is
                    // in place when run begins.
                    reportController.setRepord(context, pushMsgContent);
                    thread.start();
                    break;

                case low_bat:// 低电量
                case arrive:// 到达安全区域
                case attend_loc:// 接听定位
                case leave:// 离开安全区域
                case unk_zone_stay:// 停留非安全区
                case unk_zone_move:// 移动离开安全区
                    PushSsyMsgCotroller ssyMsgCotroller = new PushSsyMsgCotroller(context, pushMsgContent);
                    thread = new Thread(ssyMsgCotroller);
                    thread.start();
                    break;
                /** 这些指令不做处理 */
                case unbind: // 解绑
                case charging: // 充电
                case sos_loc:
                case hello_loc:
                case bi_bin:
                case destroy_loc:// 销毁
                case voice:// 传音
                    break;
                /** 新卡定位 */
                case new_sim_loc:
                    // Opens the new-SIM window for the device named in the push.
                    ModifySimCodeWindow.getInstance(context, deviceid).showMessageWindow();
                    break;

                case pay_balance: // 余额充值
                case pay_order: // 套餐购买
                    PushPayMsgCotroller payMsgCotroller = new PushPayMsgCotroller(context, pushMsgContent);
                    thread = new Thread(payMsgCotroller);
                    thread.start();
                    break;
                /** 系统通知 */
                default:
                    new PushSystemMsgController().showPushMsg(context, pushMsgContent);
                    break;
                }
            } catch (Exception e) {
                LogUtils.wtf("pushMsg cb", "pushMsgContent = " + pushMsgContent.toString());
                new PushSystemMsgController().showPushMsg(context, pushMsgContent);
            }
        }
    }

    // Fills the content object from the JSON extra. A "cb" of "1:normal_loc:abc" gives status "1",
    // operation "normal_loc" and tk "abc". Missing keys read as "" through optString. On invalid
    // JSON the stack trace is printed and the fields stay unset, so updateContent dispatches
    // nothing.
    private void packPushContent(String pushContent, PushMsgContent pushMsgContent) {
        try {
            JSONObject json = new JSONObject(pushContent);
            String cb = json.optString("cb");
            pushMsgContent.setTitle(json.optString("title"));// title
            pushMsgContent.setDes(json.optString("description"));
            pushMsgContent.setId(json.optString("id"));// deviceid
            pushMsgContent.setCb(json.optString("cb"));
            pushMsgContent.setF(json.optString("f"));

            // cb 格式为 status:operation:tk
            String[] cbs = cb.split(":");
            // split always returns at least one element, even for "", so index 0 is present.
            String status = cbs[0];
            pushMsgContent.setStatus(status);// 硬件状态
            if (cbs.length > 1) {
                String operation = cbs[1];
                pushMsgContent.setOperation(operation);// 操作方式
            }
            if (cbs.length > 2) {
                pushMsgContent.setTk(cbs[2]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initGeoSearch(Context cont) {
        // Built once per receiver instance and reused after that.
        if (geocodeSearch == null) {
            geocodeSearch = new GeocodeSearch(cont);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        LogUtils.e("----------------------------1223454343------------------------------------");
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            LogUtils.e(TAG, "[MyReceiver] 接收Registration Id : " + regId);
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            String pushContent = bundle.getString(JPushInterface.EXTRA_EXTRA);
            String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            LogUtils.e("当前消息", message);
            // Any message containing "custom:" goes to the custom path with the raw message text.
            // All others use the JSON extra.
            if (message.contains("custom:")) {
                updateCustomMessage(context, message);
            } else {
                // The geocoder must exist before updateContent, because the controllers are handed
                // it.
                initGeoSearch(context);
                updateContent(context, pushContent);
            }
            // Logs the message with its backslash-u escapes turned into characters.
            LogUtils.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + encodingtoStr(bundle.getString(JPushInterface.EXTRA_MESSAGE)));
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            LogUtils.d(TAG, "[MyReceiver] 接收到推送下来的通知");
            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            LogUtils.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            LogUtils.d(TAG, "[MyReceiver] 用户点击打开了通知");
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            LogUtils.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            boolean pingFlag = false;//true:重连 false:保持连接

            // Pending re-init runs are cancelled on every connection change, so repeated
            // broadcasts never stack several loops.
            mHandler.removeCallbacksAndMessages(null);
            if (!connected && pingFlag) {
                // When scheduled, the runnable re-inits JPush every 2000 ms and reposts itself
                // until the next connection change removes it.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JPushInterface.init(context);
                        mHandler.postDelayed(this, 2000);
                    }
                }, 2000);
            }
            LogUtils.e(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
        } else {
            LogUtils.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    // Runs the custom-message controller on its own thread with the raw message text.
    private void updateCustomMessage(Context context, String message) {
        PushCustomMessageController pushCustomMessageController = new PushCustomMessageController(context, message);
        thread = new Thread(pushCustomMessageController);
        thread.start();
    }

    public static String encodingtoStr(String str) {
        // 把字符串中的 \\uXXXX 转义序列替换为对应字符
        Pattern pattern = Pattern.compile("(\\\\u(\\p{XDigit}{4}))");
        Matcher matcher = pattern.matcher(str);
        char ch;
        while (matcher.find()) {
            ch = (char) Integer.parseInt(matcher.group(2), 16);
            str = str.replace(matcher.group(1), ch + "");
        }
        return str;
    }

}
