/*
 * Sets the bonus ceiling and the award target for the app-wide device id in the background and
 * returns one combined code to the callback. The constructor's success argument picks the steps: 0
 * runs both, 1 only the bonus ceiling, 2 only the target. A step that was not requested is counted
 * as already succeeded. The result is then 1 for target only, 2 for ceiling, 3 for both, -88888
 * when the ceiling reply has arr 1, and otherwise the input value.
 */
package utils.nets;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zendatro.API.CSSResult;

import linktop.bw.activity.BearApplication;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.LogUtils;

public class SetAwardInfoTask extends AsyncTask<String, Void, Integer> {
    private Context mContext;
    private String mPid;
    private float mTotHearts;
    private String mTarget;
    private OnUpdateAwardInfo mAwardInfo;
    private int addCountOnce;
    private int success = 0;

    public SetAwardInfoTask(Context context, String target, float totHearts, int success) {
        mContext = context;
        mPid = BearApplication.deviceId;
        mTarget = target;
        mTotHearts = totHearts;
        this.success = success;
    }

    @Override
    protected Integer doInBackground(String... params) {
        int targetStatus = 0;
        int boundsStatus = 0;
        LogUtils.wtf("doInBackground", "mTarget:" + mTarget + "mTotHearts:" + mTotHearts);

        // The cast truncates mTotHearts, so 7.9 hearts goes up as 7.
        if (success == 0 || success == 1) {
            CSSResult<Integer, String> setBonusTop = HttpUtils.newInstance(mContext).setBonusTop(mPid, (int) mTotHearts);
            boundsStatus = setBonusTop.getStatus();
            String resp = setBonusTop.getResp();
            try {
                JSONObject jsonObj = new JSONObject(resp);
                int arr = jsonObj.optInt("arr");

                // arr 1 returns -88888 at once, so in mode 0 the target request and both
                // setAwardInfo calls are skipped.
                if (1 == arr) {
                    success = -88888;
                    return success;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // In mode 1 the target is not sent, so it is treated as succeeded; the combined result
            // then depends only on the ceiling reply.
            if (success == 1) {
                targetStatus = 200;
            }
        }

        if (success == 0 || success == 2) {
            CSSResult<Integer, Boolean> setAwardTarget = HttpUtils.newInstance(mContext).setAwardTarget(mPid, "", mTarget);
            targetStatus = setAwardTarget.getStatus();

            // Mirror of the mode 1 rule: with only the target requested, the ceiling is treated as
            // succeeded.
            if (success == 2) {
                boundsStatus = 200;
            }

        }

        LogUtils.wtf("doInBackground", "targetStatus:boundsStatus = " + targetStatus + ":" + boundsStatus);

        // Trace for mode 0 with both replies 200: success becomes 1, then 2, then 3, and the full
        // award info is uploaded below with addCountOnce as the count.
        if (targetStatus == 200) {
            success = 1;
            // An empty target together with zero hearts also resets the stored award info to zero
            // totals.
            if (TextUtils.isEmpty(mTarget) && (mTotHearts == 0.0f)) {
                HttpUtils.newInstance(mContext).setAwardInfo(mPid, 0, 0, mTarget);
            }
        }

        if (boundsStatus == 200) {
            success = 2;

        }

        if (targetStatus == 200 && boundsStatus == 200) {
            success = 3;
            if (!TextUtils.isEmpty(mTarget)) {
                HttpUtils.newInstance(mContext).setAwardInfo(mPid, mTotHearts, addCountOnce, mTarget);
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Integer result) {
        mAwardInfo.setAwardInfoResult(result);
    }

    public void setOnUpdateAwardInfoCallBack(OnUpdateAwardInfo awardInfo) {
        mAwardInfo = awardInfo;
    }

    /**
     * Count sent with the full award info once both steps succeed; it stays 0 if this is never
     * called.
     */
    public void setHeartCount(int addCountOnce) {
        this.addCountOnce = addCountOnce;
    }

    public interface OnUpdateAwardInfo {
        public void setAwardInfoResult(int result);
    }
}
