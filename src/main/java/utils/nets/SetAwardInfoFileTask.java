/*
 * Uploads the award figures (total hearts, current count and target text) for the app-wide device
 * id in the background, and hands the outcome to an optional callback. setAwardInfo should come
 * before execute, or the floats go up as 0 and the target as null. The sendSms flag given to the
 * constructor plays no part in the request; it is only passed back through the callback.
 */
package utils.nets;

import android.content.Context;
import android.os.AsyncTask;

import com.zendatro.API.CSSResult;

import linktop.bw.activity.BearApplication;

public class SetAwardInfoFileTask extends AsyncTask<String, Void, CSSResult<Integer, Boolean>> {
    private Context mContext;
    private String mPid;
    private float heartTotal;
    private float count;
    private String awardStr;
    private OnUpdateAwardInfo mAwardInfo;
    private boolean mSendSms;

    public SetAwardInfoFileTask(Context context, boolean sendSms) {
        mContext = context;
        mPid = BearApplication.deviceId;
        mSendSms = sendSms;
    }

    public void setAwardInfo(float totHearts, float currentHeart, String awardTarget) {
        heartTotal = totHearts;
        count = currentHeart;
        awardStr = awardTarget;
    }

    @Override
    protected CSSResult<Integer, Boolean> doInBackground(String... params) {
        return HttpUtils.newInstance(mContext).setAwardInfo(mPid, heartTotal, count, awardStr);
    }

    @Override
    protected void onPostExecute(CSSResult<Integer, Boolean> result) {
        int status = result.getStatus();
        // The Boolean body counts only for a 200 reply; any other status is reported as false
        // together with that status.
        boolean isSucess = false;

        if (status == 200) {
            isSucess = result.getResp();
        }

        if (mAwardInfo != null) {
            mAwardInfo.setAwardInfoResult(status, isSucess, mSendSms);
        }
    }

    public void setOnUpdateAwardInfoCallBack(OnUpdateAwardInfo awardInfo) {
        mAwardInfo = awardInfo;
    }

    public interface OnUpdateAwardInfo {
        public void setAwardInfoResult(int status, boolean isSucess, boolean sendSms);
    }
}
