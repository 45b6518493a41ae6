package linktop.bw.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.kidproject.R;

import java.util.ArrayList;

import linktop.bw.uis.ShareWindow;

import utils.common.SPUtils;
import utils.common.ShareUtil;
import utils.db.SQLiteDBHelper;

/**
 * 计步器：当前手表的每日步数与排名（table_dailysteps），可分享。
 */
public class PedometerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.sb_activity_map);
        findViewById(R.id.sb_map).setVisibility(View.GONE);
        final TextView tvInfo = (TextView) findViewById(R.id.sb_tv_info);
        String pid = BearApplication.deviceId;
        ArrayList<String> rows = new ArrayList<String>();
        Cursor c = SQLiteDBHelper.getInstance(this).rawQuery(
                "select date,steps,rank from table_dailysteps where pid=? order by date desc", new String[]{pid});
        while (c.moveToNext()) {
            if (rows.isEmpty()) SPUtils.setPedometerInfos(this, pid, c.getString(1), c.getString(2));
            rows.add(c.getString(0) + "    " + c.getInt(1) + " 步    第 " + c.getInt(2) + " 名");
        }
        c.close();
        String[] infos = SPUtils.getPedometerInfos(this, pid);
        tvInfo.setTextSize(20);
        String name = BearApplication.getInstance().getNameOfkid(pid);
        tvInfo.setText((name == null ? "" : name) + "\n最新步数：" + infos[0] + " 步    排名：第 " + infos[1] + " 名");
        ((ListView) findViewById(R.id.sb_lv)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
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
}
