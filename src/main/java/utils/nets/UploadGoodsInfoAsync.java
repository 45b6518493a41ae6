/*
 * Requests goods information for a pid and type in the background while a modal progress dialog
 * covers the screen. The dialog is created and shown in the constructor, so the task must be built
 * on a thread that can show UI. onPostExecute dismisses it after the result is handled. A 200
 * hands the body to parseState, -1 shows the check-network toast, and any other status shows a
 * failure toast.
 */
package utils.nets;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.example.kidproject.R;
import com.zendatro.API.CSSResult;

import linktop.bw.uis.ToastUtil;

import utils.common.LogUtils;

/*
* 上传商品信息
* */
public class UploadGoodsInfoAsync extends AsyncTask<String, Void, CSSResult<Integer, String>> {
    private String pid;
    private String type;
    private Context context;
    private ProgressDialog progressDialog;

    public UploadGoodsInfoAsync(Context context, String pid, String type) {
        this.context = context;
        this.type = type;
        this.pid = pid;
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.waiting));
        // Not cancelable by the user, so only onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected CSSResult<Integer, String> doInBackground(String... strings) {
        // The request gets the application context, while the passed context serves the dialog and
        // the toasts.
        return HttpUtils.newInstance(context.getApplicationContext()).goods_info(pid, type);
    }

    @Override
    protected void onPostExecute(CSSResult<Integer, String> result) {
        LogUtils.e("---GetGoodsInfoAsync", "result.getResp(): " + result.getResp() + ", result.getStatus(): " + result.getStatus());

        if (result.getStatus() == 200) {
            parseState(result.getResp());
        } else if (result.getStatus() == -1) {
            ToastUtil.show(context, R.string.check_net);
        } else {
            ToastUtil.show(context, "请求商品信息失败");
        }
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    private void parseState(String jsonstr) {
        if ("goods".equals(type)) {

        }
    }
}
