package utils.nets;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.zendatro.API.CSSResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import linktop.bw.activity.BearApplication;
import utils.common.SPUtils;
import utils.db.TimeLineDBManager;
import utils.objects.TimeLineBean;

/**
 * One poll of the current watch's chat timeline: messages not fetched before and not yet in table_timeline are
 * stored, appended to the list, and announced with what HANDLER_TIMELINE (arg1 = how many).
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
        ArrayList<TimeLineBean> got = new ArrayList<TimeLineBean>();
        if (pid == null || list == null) {
            return got;
        }
        // From the newest second fetched before (server time) on; rows fetched or deleted before are skipped below.
        CSSResult<Integer, String> r = HttpUtils.newInstance(context).getTimeLine(pid, Math.max(0, Long.parseLong(mark()[0]) - 1));
        if (r.getStatus() != 200 || isCancelled()) {
            return got;
        }
        try {
            JSONArray arr = new JSONArray(r.getResp());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject m = arr.getJSONObject(i);
                TimeLineBean bean = new TimeLineBean();
                String cmd = m.optString("cmd");
                bean.setCmd(cmd);
                bean.setText(m.optString("text").length() > 0 ? m.optString("text") : getTextMsg(cmd));
                bean.setBy(m.optString("by"));
                bean.setToken(m.optString("tk"));
                bean.setFn(m.optString("fn"));
                bean.setRef(m.optString("r"));
                bean.setLen(m.optString("len"));
                bean.setTs(m.optLong("ts"));
                got.add(bean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return got;
    }

    /** {newest server ts fetched, ",tk,tk," fetched at that second or deleted since} */
    private String[] mark() {
        return ((String) SPUtils.get(context, "timeline_mark_" + pid, "0|,")).split("\\|", -1);
    }

    /** Rows the user deleted or cleared: their tks join the mark, so later polls do not store them again. */
    public static void forget(Context context, String pid, TimeLineBean... beans) {
        String mark = (String) SPUtils.get(context, "timeline_mark_" + pid, "0|,");
        for (TimeLineBean b : beans) {
            if (b.getToken() != null) {
                mark += b.getToken() + ",";
            }
        }
        SPUtils.put(context, "timeline_mark_" + pid, mark);
    }

    // On the main thread, so a send or upload that ended first has stored its tk and is not added twice.
    @Override
    protected void onPostExecute(ArrayList<TimeLineBean> got) {
        String[] mark = mark();
        long since = Long.parseLong(mark[0]), top = since;
        String seen = mark[1], topSeen = seen;
        TimeLineDBManager db = TimeLineDBManager.getInstance(context);
        ArrayList<TimeLineBean> found = new ArrayList<TimeLineBean>();
        for (TimeLineBean bean : got) {
            String tk = bean.getToken();
            if (bean.getTs() > top) {
                top = bean.getTs();
                topSeen = ",";
            }
            if (bean.getTs() == top && !topSeen.contains("," + tk + ",")) {
                topSeen += tk + ",";
            }
            if (bean.getTs() < since || seen.contains("," + tk + ",") || db.searchFn(pid, tk, context) != null) {
                continue;
            }
            db.insert(pid, bean);
            found.add(bean);
        }
        SPUtils.put(context, "timeline_mark_" + pid, top + "|" + topSeen);
        if (!found.isEmpty() && pid.equals(BearApplication.deviceId)) {
            list.addAll(found);
            handler.obtainMessage(HANDLER_TIMELINE, found.size(), 0).sendToTarget();
        }
    }
}
