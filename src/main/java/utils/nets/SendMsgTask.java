/*
 * Sends one timeline text message to the device's interaction endpoint on a background thread and
 * reports the outcome to a Handler. setMessageBean must be called before execute, because it
 * supplies the bean, its list position and the current app-wide deviceId. On the main thread the
 * reply is decoded. A 200 whose JSON does not carry arr "1" stores the returned tk on the bean,
 * through InteractiveFragment.savePushTk and in the timeline database. Every other outcome marks
 * the bean as failed, and the Handler gets exactly one Message per run.
 */
package utils.nets;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zendatro.API.CSSResult;

import linktop.bw.activity.BearApplication;
import linktop.bw.fragment.InteractiveFragment;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.LogUtils;
import utils.db.TimeLineDBManager;
import utils.objects.TimeLineBean;

public class SendMsgTask extends AsyncTask<String, Void, CSSResult<Integer, String>> {
    public static final int SEND_FAILER = 900;
    public static final int SEND_SUCCESS = 901;
    /**
     * Message code used when the reply's arr field is "1"; the bean is then marked failed and no
     * token is stored anywhere.
     */
    private int NoMoney = -88888;
    private String deviceId;
    private TimeLineBean bean;
    private int position;
    private Context mContext;
    private Handler mHandler;

    public SendMsgTask(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    public void setMessageBean(TimeLineBean bean, int position) {
        this.bean = bean;
        this.position = position;
        this.deviceId = BearApplication.deviceId;
    }

    @Override
    protected CSSResult<Integer, String> doInBackground(String... params) {
        return HttpUtils.newInstance(mContext).babyInteraction(deviceId, bean.getText());
    }

    @Override
    protected void onPostExecute(CSSResult<Integer, String> result) {
        super.onPostExecute(result);
        int status = result.getStatus();
        Message msg = new Message();
        // arg1 carries the list position in every outcome, so the receiver can tell which message
        // the result belongs to.
        msg.arg1 = position;
        switch (status) {
            case 200:
                String resp = result.getResp();
                LogUtils.wtf("onPostExecute", "resp" + resp);
                try {
                    JSONObject jsonObj = new JSONObject(resp);
                    String tk = jsonObj.optString("tk");
                    String arr = jsonObj.optString("arr");
                    if (!TextUtils.isEmpty(arr) && arr.equals("1")) {
                        bean.setSendFailer(true);
                        msg.what = NoMoney;
                        // This break leaves the switch from inside the try, so the token, the push
                        // prefs and the database row are all left untouched.
                        break;
                    }
                    // The same tk is written as both token and sms token. It is then saved for the
                    // device and persisted with the bean, but only after a clean parse with arr
                    // not "1".
                    bean.setToken(tk);
                    bean.setSmsToken(tk);
                    bean.setSendFailer(false);
                    msg.what = SEND_SUCCESS;
                    InteractiveFragment.savePushTk(mContext, deviceId, tk);
                    TimeLineDBManager.getInstance(mContext).updateTextMessage(deviceId, bean);
                } catch (JSONException e) {
                    // A 200 with a body that is not valid JSON counts as a plain send failure, not
                    // as the NoMoney case.
                    e.printStackTrace();
                    bean.setSendFailer(true);
                    msg.what = SEND_FAILER;
                }
                break;

            default:
                bean.setSendFailer(true);
                msg.what = SEND_FAILER;
                break;
        }

        mHandler.sendMessage(msg);

    }

}
