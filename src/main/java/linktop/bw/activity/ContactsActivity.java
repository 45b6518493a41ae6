/*
 * Reuses the member screen to list the current watch's members as plain relation-and-number rows
 * and lets a tap dial the number. Once a member fetch succeeds, the result code is set for the
 * caller, and the tap listener reads numbers, which the parent fills in the same order as the
 * rows.
 */
package linktop.bw.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

import utils.objects.MemberBean;

/**
 * 联系人：当前手表成员的电话号码，点击拨打；取到新数据后以 20 返回，刷新侧边栏。
 */
public class ContactsActivity extends MemberActivity {

    @Override
    protected String title() {
        return "联系人";
    }

    @Override
    protected String row(String relation, String number, boolean admin) {
        return relation + "    " + number;
    }

    @Override
    public void getMember(Context context, int status, String deviceId, String account, HashMap<String, MemberBean> data) {
        // The parent fills numbers and the adapter first, and the listener below relies on that.
        super.getMember(context, status, deviceId, account, data);
        if (status == 200 && data != null) {
            setResult(DevManageActivity.CHANGE_AVA);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numbers.get(position))));
                }
            });
        }
    }
}
