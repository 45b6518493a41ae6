/*
 * Lists the current watch's trip-log records from the local database, newest first, with the map
 * hidden. Each record is kept as a four-string array, and the click handlers rely on its index
 * order. A tap plays the record's audio file if it has one, or otherwise opens its position. A
 * long press always opens the position, using the last point of the record's gpsArray. Playback is
 * released when the screen pauses.
 */
package linktop.bw.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.kidproject.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

import linktop.bw.uis.ToastUtil;

import utils.common.AudioUtils;
import utils.common.Config;
import utils.common.ConvertUtil;
import utils.db.SQLiteDBHelper;

/**
 * 出行日志：remote_monitor_msg_table 中当前手表的定位与录音记录；点击看位置，录音记录点击播放。
 */
public class LogsActivity extends BaseActivity {
    /**
     * logs and the adapter rows are filled in the same loop, so one list position indexes both.
     */
    private ArrayList<String[]> logs = new ArrayList<String[]>();// title, time+address, gpsArray, audioFile

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.sb_activity_map);
        setToolbar(-1, -11, "default", getDefualtClickListener(this));
        setToolbar(0, 0, "出行日志", null);
        findViewById(R.id.sb_map).setVisibility(View.GONE);
        ArrayList<String> rows = new ArrayList<String>();
        Cursor c = SQLiteDBHelper.getInstance(this).rawQuery(
                "select title,dateTime,address,gpsArray,audioFile from remote_monitor_msg_table where did=? order by dateTime desc",
                new String[]{BearApplication.deviceId});
        while (c.moveToNext()) {
            // A null address becomes empty, so the second line does not read "null".
            String address = c.isNull(2) ? "" : c.getString(2);
            String[] log = {c.getString(0), ConvertUtil.convertToT(c.getLong(1)) + "\n" + address, c.getString(3), c.getString(4)};
            logs.add(log);
            // Records with an audio file get a play hint, and the row reads title, hint, then time
            // and address.
            rows.add(log[0] + (TextUtils.isEmpty(log[3]) ? "" : "（点击播放）") + "  " + log[1]);
        }
        c.close();
        ((TextView) findViewById(R.id.sb_tv_info)).setText(logs.isEmpty() ? "暂无出行日志" : "长按查看位置");
        ListView lv = (ListView) findViewById(R.id.sb_lv);
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String[] log = logs.get(position);
                String path = Config.recordPath + log[3];
                // An empty audioFile means there is nothing to play, so the tap shows the position
                // instead. A file missing from disk only shows a toast.
                if (TextUtils.isEmpty(log[3])) showMap(log);
                else if (new File(path).exists()) AudioUtils.newIntance().playAudio(LogsActivity.this, path);
                else ToastUtil.show(mContext, "录音文件不存在");
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showMap(logs.get(position));
                // Returning true consumes the long press, so no tap fires after it.
                return true;
            }
        });
    }

    private void showMap(String[] log) {
        try {
            JSONArray array = new JSONArray(log[2]);
            // The last array element is taken as the record's position. An empty or missing array
            // throws, and that ends in the toast.
            JSONObject point = array.getJSONObject(array.length() - 1);
            startActivity(LogsSysMapsActivity.mapIntent(this, point, log[0], log[1]));
        } catch (Exception e) {
            ToastUtil.show(mContext, "该记录没有位置信息");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here stops playback when the user leaves; the null check covers the case where
        // nothing was played.
        if (AudioUtils.mediaplayer() != null) AudioUtils.mediaplayer().release();
    }
}
