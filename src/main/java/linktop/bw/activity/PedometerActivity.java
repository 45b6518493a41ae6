/*
 * Shows the current watch's daily step counts and ranks. The screen first renders from the local
 * table. A background task then fetches the server's list, replaces each day's row and renders
 * again only when the whole list was stored. show reads the rows newest first, caches the newest
 * day in SPUtils and builds the header from that cache; the header view is also what the share
 * window gets.
 */
package linktop.bw.activity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.kidproject.R;
import com.zendatro.API.CSSResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import linktop.bw.uis.ShareWindow;

import utils.common.SPUtils;
import utils.common.ShareUtil;
import utils.db.SQLiteDBHelper;
import utils.nets.HttpUtils;

/**
 * 计步器：当前手表的每日步数与排名（从服务器取得，存于 table_dailysteps），可分享。
 */
public class PedometerActivity extends BaseActivity {
    /**
     * The header text view, filled by show and handed to ShareWindow as the view to share.
     */
    private TextView tvInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.sb_activity_map);
        // The map layout is reused, with the map hidden so only the header and the list remain.
        findViewById(R.id.sb_map).setVisibility(View.GONE);
        tvInfo = (TextView) findViewById(R.id.sb_tv_info);
        tvInfo.setTextSize(20);
        // pid is captured once, so the fetch, the stored rows and both renderings all refer to the
        // same watch.
        final String pid = BearApplication.deviceId;
        show(pid);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                CSSResult<Integer, String> result = HttpUtils.newInstance(getApplicationContext()).getDailySteps(pid);
                // Any status other than 200 leaves the table untouched, and the first rendering
                // stays on screen.
                if (result.getStatus() != 200) return false;
                try {
                    JSONArray days = new JSONArray(result.getResp());
                    SQLiteDatabase db = SQLiteDBHelper.getInstance(getApplicationContext()).getWritableDatabase();
                    for (int i = 0; i < days.length(); i++) {
                        JSONObject day = days.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("pid", pid);
                        cv.put("date", day.getString("date"));
                        cv.put("steps", day.getInt("steps"));
                        cv.put("rank", day.getInt("rank"));
                        // Deleting before inserting keeps one row per (pid, date); a date repeated
                        // in the response keeps its last entry. A JSONException partway through
                        // leaves the earlier days stored but returns false, so there is no
                        // redisplay.
                        db.delete("table_dailysteps", "pid=? and date=?", new String[]{pid, day.getString("date")});
                        db.insert("table_dailysteps", null, cv);
                    }
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean stored) {
                // onPostExecute runs on the main thread, so show may touch the views here.
                if (stored) show(pid);
            }
        }.execute();
        setToolbar(-1, -11, "default", getDefualtClickListener(this));
        setToolbar(0, 0, "计步器", null);
        setToolbar(1, 0, "分享", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareWindow window = new ShareWindow(PedometerActivity.this, ShareUtil.getInstance(PedometerActivity.this), tvInfo);
                window.showType(ShareUtil.TYPE_PEDOMETER);
                window.show(v);
            }
        });
    }

    /** 显示 table_dailysteps 中的每日步数，最新一天的步数与排名记入 SPUtils */
    private void show(String pid) {
        ArrayList<String> rows = new ArrayList<String>();
        Cursor c = SQLiteDBHelper.getInstance(this).rawQuery(
                "select date,steps,rank from table_dailysteps where pid=? order by date desc", new String[]{pid});
        while (c.moveToNext()) {
            // Rows come newest date first, so only the first row is cached as the latest steps and
            // rank.
            if (rows.isEmpty()) SPUtils.setPedometerInfos(this, pid, c.getString(1), c.getString(2));
            // For example, date D with 5000 steps and rank 3 becomes "D    5000 步    第 3 名".
            rows.add(c.getString(0) + "    " + c.getInt(1) + " 步    第 " + c.getInt(2) + " 名");
        }
        c.close();
        // When the table has no rows for pid, the header falls back to whatever SPUtils cached
        // earlier.
        String[] infos = SPUtils.getPedometerInfos(this, pid);
        String name = BearApplication.getInstance().getNameOfkid(pid);
        // A null kid name shows as an empty first line rather than "null".
        tvInfo.setText((name == null ? "" : name) + "\n最新步数：" + infos[0] + " 步    排名：第 " + infos[1] + " 名");
        ((ListView) findViewById(R.id.sb_lv)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }
}
