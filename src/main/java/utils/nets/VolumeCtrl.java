/*
 * Sends a volume control word for one device in the background and reports the result only as a
 * toast. There is no callback; the user sees the no-money string, a success toast or a failure
 * toast.
 */
package utils.nets;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.example.kidproject.R;
import com.zendatro.API.CSSResult;

import linktop.bw.uis.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class VolumeCtrl extends AsyncTask<Void, Void, CSSResult<Integer, String>> {
    private Context context;
    private String devid;
    private String ctrlword;

    public VolumeCtrl(Context context, String devid, String ctrlword) {
        this.context = context;
        this.devid = devid;
        this.ctrlword = ctrlword;

    }

    @Override
    protected CSSResult<Integer, String> doInBackground(Void... params) {
        return HttpUtils.newInstance(this.context).volumeControl(devid, ctrlword);
    }

    @Override
    protected void onPostExecute(CSSResult<Integer, String> result) {
        // A null result shows the failure toast without reading any field.
        if (result == null) {
            ToastUtil.show(context, "命令下发失败");
        } else {
            String resp = result.getResp();
            int status = result.getStatus();
            // For a 200 with a body, arr "1" shows the no-money toast. Otherwise success requires
            // na equal to "0". A body that fails to parse shows the failure toast.
            if (status == 200 && !TextUtils.isEmpty(resp)) {
                try {
                    JSONObject object = new JSONObject(resp);
                    String arr = object.optString("arr");
                    if (!TextUtils.isEmpty(arr) && arr.equals("1")) {
                        ToastUtil.show(context, R.string.nomoney);
                    } else {
                        String na = object.optString("na");
                        // Example: {"na":"0"} succeeds, while {"na":"2"} or a body without na
                        // fails, since optString gives an empty string for a missing key.
                        if (!TextUtils.isEmpty(na) && na.equals("0")) {
                            ToastUtil.show(context, "命令下发成功");
                        } else {
                            ToastUtil.show(context, "命令下发失败");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.show(context, "命令下发失败");
                }
            } else if (status == 200 && TextUtils.isEmpty(resp)) {
                ToastUtil.show(context, "命令下发成功");
            } else {
                ToastUtil.show(context, "命令下发失败");
            }
        }
    }

}
