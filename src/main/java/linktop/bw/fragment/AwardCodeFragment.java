/*
 * Award screen for watches reached by file and SMS: load asks GetAwardByAllTask, seeded with the
 * stored target, total and count, and save uses SetAwardInfoFileTask. After a successful save an
 * "AWARD:cur/top,target" SMS goes to BearApplication.simCode when the task reports that it should.
 * show also reveals the SMS checkbox, restores its stored choice and snapshots the three fields,
 * which finish compares against to decide whether to ask before leaving.
 */
package linktop.bw.fragment;

import android.os.Bundle;
import android.view.View;

import linktop.bw.activity.BearApplication;
import linktop.bw.uis.BaseDialog;
import linktop.bw.uis.ToastUtil;

import utils.common.SPUtils;
import utils.common.TelUtils;
import utils.nets.GetAwardByAllTask;
import utils.nets.SetAwardInfoFileTask;

/**
 * 奖励（手表无长连接）：奖励信息存为文件，可同时以短信发给手表。
 */
public class AwardCodeFragment extends AwardNormalFragment {
    /**
     * Snapshot of target|top|cur as last shown; empty until the first show.
     */
    private String savedText = "";

    @Override
    protected void show(String target, float total, float current) {
        super.show(target, total, current);
        cbSms.setVisibility(View.VISIBLE);
        cbSms.setChecked(SPUtils.isSendToWatch(getActivity(), pid));
        savedText = formText();
    }

    private String formText() {
        // Joined with "|", so target "swim", top 10 and cur 3 give "swim|10|3".
        return etTarget.getText() + "|" + etTop.getText() + "|" + etCur.getText();
    }

    @Override
    protected void load() {
        Object[] info = SPUtils.getAwardInfo(getActivity(), pid);
        // The stored array is read as [target, total, count], the same order show takes.
        GetAwardByAllTask task = new GetAwardByAllTask(getActivity(), pid, (Float) info[1], (Float) info[2], (String) info[0]);
        task.setOnGetAwardInfo(new GetAwardByAllTask.OnGetAllAwardInfoCallBack() {
            @Override
            public void getAwardAllInfo(int state, String awardTarget, float total, float count) {
                // A callback arriving after the fragment detached is ignored.
                if (getActivity() == null) return;
                if (state == 200) {
                    SPUtils.setAwardInfo(getActivity(), pid, awardTarget, total, count);
                    show(awardTarget, total, count);
                } else {
                    ToastUtil.show(getActivity(), "获取奖励信息失败(" + state + ")");
                }
            }
        });
        task.execute();
    }

    @Override
    protected void save(final String target, final int top, final int cur) {
        // The checkbox choice is stored before the upload, whatever its result.
        SPUtils.setSendToWatch(getActivity(), pid, cbSms.isChecked());
        SetAwardInfoFileTask task = new SetAwardInfoFileTask(getActivity(), cbSms.isChecked());
        task.setAwardInfo(top, cur, target);
        task.setOnUpdateAwardInfoCallBack(new SetAwardInfoFileTask.OnUpdateAwardInfo() {
            @Override
            public void setAwardInfoResult(int status, boolean isSucess, boolean sendSms) {
                if (getActivity() == null) return;
                if (!isSucess) {
                    ToastUtil.show(getActivity(), "奖励设置失败(" + status + ")");
                    return;
                }
                saved(target, top, cur);
                if (sendSms) {
                    Bundle bundle = new Bundle();
                    bundle.putString("tag", "award");
                    try {
                        // E.g. cur 3, top 10, target "swim" gives "AWARD:3/10,swim"; the bundle's
                        // tag "award" goes with the SMS.
                        TelUtils.sendMsmToWatch(getActivity(), BearApplication.simCode, "AWARD:" + cur + "/" + top + "," + target, bundle);
                    } catch (IllegalArgumentException e) {
                        ToastUtil.show(getActivity(), "短信发送失败");
                    }
                }
            }
        });
        task.execute();
    }

    /** 返回键与标题栏返回：有未保存的修改时先确认 */
    public void finish() {
        // etTarget is null before the view exists; then, or with no changes since the last show,
        // the activity closes at once.
        if (etTarget == null || formText().equals(savedText)) {
            getActivity().finish();
            return;
        }
        final BaseDialog dialog = new BaseDialog(getActivity());
        dialog.setTitle("奖励");
        dialog.setMessage("修改尚未保存，确定离开？");
        dialog.setNegativeButton(null);
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                getActivity().finish();
            }
        });
    }
}
