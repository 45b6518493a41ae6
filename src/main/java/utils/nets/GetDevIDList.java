package utils.nets;

import android.content.Context;
import android.os.AsyncTask;

import com.zendatro.API.CSSResult;

import utils.common.DevListUtil;
import utils.interfaces.OnResultListener;

/** Downloads the account's watch list ([{"id","p"}]) into DevListUtil, then reports (status, body). */
public class GetDevIDList extends AsyncTask<Void, Void, CSSResult<Integer, String>> {
    private Context context;
    private OnResultListener listener;
    private boolean store;

    /** store: hand the list to DevListUtil (which then loads each watch's details and members). */
    public GetDevIDList(Context context, OnResultListener listener, boolean store) {
        this.context = context;
        this.listener = listener;
        this.store = store;
    }

    @Override
    protected CSSResult<Integer, String> doInBackground(Void... params) {
        return HttpUtils.newInstance(context).deviceList();
    }

    @Override
    protected void onPostExecute(CSSResult<Integer, String> result) {
        if (store && result.getStatus() == 200) {
            DevListUtil.getInstance().setDevListJson(context, result.getResp());
        }
        if (listener != null) {
            listener.onResult(result.getStatus(), result.getResp());
        }
    }
}
