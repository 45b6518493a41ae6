/*
 * Lists the members of the current watch, each with its relation and whether it is the admin.
 * onCreate lays out the list without the map and starts the member task with this screen as its
 * listener. getMember then fills the rows and the numbers list in one pass. title and row are
 * hooks that subclasses override to change the heading and row text while keeping the fetch.
 */
package linktop.bw.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.kidproject.R;
import com.zendatro.oauth.MiscUtil;

import java.util.ArrayList;
import java.util.HashMap;

import utils.common.DevListUtil;
import utils.nets.GetMemberTask;
import utils.objects.Device;
import utils.objects.MemberBean;

/**
 * 成员：当前手表的管理员与关注者及其与宝贝的关系。
 */
public class MemberActivity extends BaseActivity implements GetMemberTask.OnGetMembers {
    /**
     * Phone numbers in row order, so a subclass can map a list position to its number.
     */
    protected ArrayList<String> numbers = new ArrayList<String>();
    protected ListView lv;
    protected TextView tvInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.sb_activity_map);
        setToolbar(-1, -11, "default", getDefualtClickListener(this));
        setToolbar(0, 0, title(), null);
        findViewById(R.id.sb_map).setVisibility(View.GONE);
        lv = (ListView) findViewById(R.id.sb_lv);
        tvInfo = (TextView) findViewById(R.id.sb_tv_info);
        tvInfo.setText("加载中...");
        GetMemberTask task = new GetMemberTask(this, BearApplication.deviceId);
        task.setOnGetMembers(this);
        task.execute();
    }

    protected String title() {
        return "成员";
    }

    protected String row(String relation, String number, boolean admin) {
        return relation + (admin ? "（管理员）" : "（关注者）") + "\n" + number;
    }

    @Override
    public void getMember(Context context, int status, String deviceId, String account, HashMap<String, MemberBean> data) {
        // On failure only the status line changes, and the list and numbers keep what they had.
        if (status != 200 || data == null) {
            tvInfo.setText("获取成员失败(" + status + ")");
            return;
        }
        // The member map is also stored in the application under this watch, for use outside this
        // screen.
        BearApplication.getInstance().addReLationMap(deviceId, data);
        Device device = DevListUtil.getInstance().deviceMap.get(deviceId);
        // With no known device or admin the admin number is empty, so no member gets the admin
        // mark.
        String admin = device == null || device.getAdmin() == null ? "" : MiscUtil.getNumber(device.getAdmin());
        ArrayList<String> rows = new ArrayList<String>();
        // Cleared first so that a second result does not append to the old numbers.
        numbers.clear();
        // Rows follow the map's key order, and numbers is filled in the same loop so positions
        // stay aligned.
        for (String acc : data.keySet()) {
            String number = MiscUtil.getNumber(acc);
            numbers.add(number);
            rows.add(row(data.get(acc).getRelation(), number, number.equals(admin)));
        }
        tvInfo.setText("共 " + rows.size() + " 位成员");
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void getMemberAccount(Context context, String reqAccount) {
        // Account lookups are handed to DevListUtil.
        DevListUtil.getInstance().getMemberAccount(context, reqAccount);
    }
}
