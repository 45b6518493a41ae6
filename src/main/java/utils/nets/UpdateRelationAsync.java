/*
 * Sends a device's alias to the server in the background and reports the result to an optional
 * listener. The constructor packs the id and alias into the request map, and doInBackground passes
 * that map to sendAlias. onPostExecute maps the reply to a code and a text. A null result becomes
 * 400 "fail", a 200 becomes 200 "success", and any other status is forwarded with "fail".
 */
package utils.nets;

import android.content.Context;
import android.os.AsyncTask;

import com.zendatro.API.CSSResult;

import java.util.HashMap;

import utils.interfaces.OnResultListener;

/**
 * 上传设备备注名
 */
public class UpdateRelationAsync extends AsyncTask<String, Void, CSSResult<Integer, String>> {
    private Context context;
    private OnResultListener resultListener;
    private HashMap<String, String> dict;

    public UpdateRelationAsync(Context context, String devid, String name, OnResultListener resultListener) {
        this.context = context;
        this.resultListener = resultListener;
        dict = new HashMap<String, String>();
        dict.put("id", devid);
        dict.put("alias", name);
    }

    @Override
    protected CSSResult<Integer, String> doInBackground(String... params) {
        return HttpUtils.newInstance(this.context).sendAlias(dict);
    }

    @Override
    protected void onPostExecute(CSSResult<Integer, String> result) {
        if (result == null) {
            if (resultListener != null) {
                resultListener.onResult(400, "fail");
            }
        } else {
            if (resultListener != null) {
                if (200 == result.getStatus()) {
                    resultListener.onResult(200, "success");
                } else {
                    resultListener.onResult(result.getStatus(), "fail");
                }
            }
        }
    }
}
