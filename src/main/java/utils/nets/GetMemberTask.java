/*
 * Fetches a watch's member map in the background. On the main thread, it turns the JSON object
 * into account-to-MemberBean entries that hold only the relation. The listener first gets the
 * whole result through getMember, then one getMemberAccount call for each member other than the
 * logged-in account. Without a listener, nothing is parsed or reported.
 */
package utils.nets;

import android.content.Context;
import android.os.AsyncTask;

import com.zendatro.API.CSSResult;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

import utils.common.SPUtils;
import utils.objects.MemberBean;

/** The members of a watch (binder and followers, with their relation to the child), keyed by account. */
public class GetMemberTask extends AsyncTask<Void, Void, CSSResult<Integer, String>> {
    private Context context;
    private String deviceId;
    private OnGetMembers listener;

    public interface OnGetMembers {
        void getMember(Context context, int status, String deviceId, String account, HashMap<String, MemberBean> data);

        void getMemberAccount(Context context, String reqAccount);
    }

    public GetMemberTask(Context context, String deviceId) {
        this.context = context;
        this.deviceId = deviceId;
    }

    public void setOnGetMembers(OnGetMembers listener) {
        this.listener = listener;
    }

    @Override
    protected CSSResult<Integer, String> doInBackground(Void... params) {
        return HttpUtils.newInstance(context).getMembers(deviceId);
    }

    @Override
    protected void onPostExecute(CSSResult<Integer, String> result) {
        if (listener == null) {
            return;
        }
        // The stored login account is passed along to getMember and used below to skip the user's
        // own entry.
        String me = SPUtils.getAccountString(context, "_userI");
        HashMap<String, MemberBean> map = null;
        try {
            if (result.getStatus() == 200) {
                JSONObject json = new JSONObject(result.getResp());
                map = new HashMap<String, MemberBean>();
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String acc = it.next();
                    MemberBean bean = new MemberBean();
                    // A member without a relation gets an empty string from optString. A value
                    // that is not an object throws and drops the whole map.
                    bean.setRelation(json.getJSONObject(acc).optString("relation"));
                    map.put(acc, bean);
                }
            }
        } catch (Exception e) {
            // After any parse failure, getMember is still called with the server status but a null
            // map, and no getMemberAccount calls follow.
            map = null;
        }
        listener.getMember(context, result.getStatus(), deviceId, me, map);
        if (map != null) {
            for (String acc : map.keySet()) {
                if (!acc.equals(me)) {
                    listener.getMemberAccount(context, acc);
                }
            }
        }
    }
}
