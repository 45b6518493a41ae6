/*
 * Award screen for the target, the total number of hearts and the current count. onCreateView
 * first shows the values stored in SPUtils for BearApplication.deviceId, then load fetches fresh
 * ones from the server, stores them and shows them again. The save button validates the inputs and
 * calls save, and a success goes through saved, which stores, redisplays and toasts. Subclasses
 * replace load and save and extend show.
 */
package linktop.bw.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.kidproject.R;

import linktop.bw.activity.BearApplication;
import linktop.bw.uis.ToastUtil;

import utils.common.SPUtils;
import utils.nets.GetAwardInfoTask;
import utils.nets.SetAwardInfoTask;

/**
 * 奖励（手表有长连接）：奖励目标、红心总数与进度，经服务器读取与设置。
 */
public class AwardNormalFragment extends BaseFragment {
    /**
     * Protected so a subclass can read the form fields and the SMS checkbox.
     */
    protected EditText etTarget, etTop, etCur;
    protected TextView tvProgress;
    protected CheckBox cbSms;
    /**
     * Taken from BearApplication.deviceId each time the view is created.
     */
    protected String pid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sb_fragment_award, container, false);
        pid = BearApplication.deviceId;
        etTarget = (EditText) view.findViewById(R.id.sb_et_target);
        etTop = (EditText) view.findViewById(R.id.sb_et_top);
        etCur = (EditText) view.findViewById(R.id.sb_et_cur);
        tvProgress = (TextView) view.findViewById(R.id.sb_tv_progress);
        cbSms = (CheckBox) view.findViewById(R.id.sb_cb_sms);
        view.findViewById(R.id.sb_btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String target = etTarget.getText().toString().trim();
                int top, cur;
                try {
                    top = Integer.parseInt(etTop.getText().toString().trim());
                    String curText = etCur.getText().toString().trim();
                    // An empty current count means 0, while an empty total fails parsing and shows
                    // the toast.
                    cur = curText.length() == 0 ? 0 : Integer.parseInt(curText);
                } catch (NumberFormatException e) {
                    ToastUtil.show(getActivity(), "红心数请输入数字");
                    return;
                }
                // Accepted only with a non-empty target and 1 ≤ top, 0 ≤ cur ≤ top; e.g. top 10
                // with cur 11 is refused.
                if (top < 1 || cur < 0 || cur > top || target.length() == 0) {
                    ToastUtil.show(getActivity(), "请填写目标，红心数在 1 到总数之间");
                    return;
                }
                save(target, top, cur);
            }
        });
        Object[] info = SPUtils.getAwardInfo(getActivity(), pid);
        // Stored values are shown at once, before the server answers.
        show((String) info[0], (Float) info[1], (Float) info[2]);
        load();
        return view;
    }

    protected void show(String target, float total, float current) {
        etTarget.setText(target);
        // A total of 0 or less leaves the field empty; floats are truncated, so 7.9 shows as 7.
        etTop.setText(total > 0 ? String.valueOf((int) total) : "");
        etCur.setText(String.valueOf((int) current));
        tvProgress.setText(total > 0 ? "奖励进度：" + (int) current + " / " + (int) total : "尚未设置奖励目标");
    }

    protected void saved(String target, int top, int cur) {
        SPUtils.setAwardInfo(getActivity(), pid, target, top, cur);
        // storeAward keeps the total alone, as a string.
        SPUtils.storeAward(getActivity(), pid, String.valueOf(top));
        show(target, top, cur);
        ToastUtil.show(getActivity(), "奖励设置成功");
    }

    protected void load() {
        GetAwardInfoTask task = new GetAwardInfoTask(getActivity());
        task.setOnGetAwardInfo(new GetAwardInfoTask.OnGetAwardInfoCallBack() {
            @Override
            public void getAwardInfo(String target, float total, float current) {
                // A callback arriving after the fragment detached is ignored.
                if (getActivity() == null) return;
                SPUtils.setAwardInfo(getActivity(), pid, target, total, current);
                show(target, total, current);
            }
        });
        task.execute();
    }

    protected void save(final String target, final int top, final int cur) {
        SetAwardInfoTask task = new SetAwardInfoTask(getActivity(), target, top, 0);
        task.setHeartCount(cur);
        task.setOnUpdateAwardInfoCallBack(new SetAwardInfoTask.OnUpdateAwardInfo() {
            @Override
            public void setAwardInfoResult(int result) {
                if (getActivity() == null) return;
                // Only result 3 counts as success; -88888 shows the nomoney message and any other
                // code a general failure.
                if (result == 3) saved(target, top, cur);
                else if (result == -88888) ToastUtil.show(getActivity(), R.string.nomoney);
                else ToastUtil.show(getActivity(), "奖励设置失败");
            }
        });
        task.execute();
    }
}
