package utils.nets;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.zendatro.API.CSSResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import linktop.bw.activity.BearApplication;
import utils.db.TimeLineDBManager;
import utils.objects.TimeLineBean;

/**
 * One poll of the current watch's chat timeline: messages newer than the newest in the list that are not yet in
 * table_timeline are stored, appended to the list, and announced with what HANDLER_TIMELINE (arg1 = how many).
 */
public class TimeLineServerTaskNew extends AsyncTask<Void, Void, ArrayList<TimeLineBean>> {
    public static final int HANDLER_TIMELINE = 0x71;
    private Context context;
    private ArrayList<TimeLineBean> list;
    private Handler handler;
    private String pid = BearApplication.deviceId;

    public TimeLineServerTaskNew(Context context, ArrayList<TimeLineBean> list, Handler handler) {
        this.context = context;
        this.list = list;
        this.handler = handler;
    }

    public static String getTextMsg(String cmd) {
        if ("record".equals(cmd)) {
            return "远程录音";
        } else if ("hello_record".equals(cmd)) {
            return "宝贝发来一段语音";
        } else if ("sos_record".equals(cmd)) {
            return "SOS求救录音";
        } else if ("voice".equals(cmd)) {
            return "语音消息";
        }
        return "";
    }

    @Override
    protected ArrayList<TimeLineBean> doInBackground(Void... params) {
        ArrayList<TimeLineBean> found = new ArrayList<TimeLineBean>();
        if (pid == null || list == null) {
            return found;
        }
        long since = 0;
        for (TimeLineBean b : new ArrayList<TimeLineBean>(list)) {
            since = Math.max(since, b.getTs());
        }
        // Ten minutes back, for clocks that differ; rows already stored are skipped below.
        CSSResult<Integer, String> r = HttpUtils.newInstance(context).getTimeLine(pid, Math.max(0, since - 600));
        if (r.getStatus() != 200 || isCancelled()) {
            return found;
        }
        try {
            JSONArray arr = new JSONArray(r.getResp());
            TimeLineDBManager db = TimeLineDBManager.getInstance(context);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject m = arr.getJSONObject(i);
                String tk = m.optString("tk");
                if (db.searchFn(pid, tk, context) != null) {
                    continue;
                }
                TimeLineBean bean = new TimeLineBean();
                String cmd = m.optString("cmd");
                bean.setCmd(cmd);
                bean.setText(m.optString("text").length() > 0 ? m.optString("text") : getTextMsg(cmd));
                bean.setBy(m.optString("by"));
                bean.setToken(tk);
                bean.setFn(m.optString("fn"));
                bean.setRef(m.optString("r"));
                bean.setLen(m.optString("len"));
                bean.setTs(m.optLong("ts"));
                db.insert(pid, bean);
                found.add(bean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    @Override
    protected void onPostExecute(ArrayList<TimeLineBean> found) {
        if (!found.isEmpty() && pid.equals(BearApplication.deviceId)) {
            list.addAll(found);
            handler.obtainMessage(HANDLER_TIMELINE, found.size(), 0).sendToTarget();
        }
    }
}
