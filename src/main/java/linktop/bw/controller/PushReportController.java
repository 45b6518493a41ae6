package linktop.bw.controller;

import android.content.Context;
import android.content.Intent;

import linktop.bw.broadcast.SleepSetReceiver;

import utils.common.SPUtils;
import utils.objects.PushMsgContent;

/**
 * 指令执行回报 (cmd_report): the watch carried out the command of token tk. The chat marks that
 * message ("action_msg_feedback"); a sleep-mode command is recorded as done and DevManageActivity
 * is told (SleepSetReceiver).
 */
public class PushReportController extends PushController implements Runnable {
    private Context context;
    private PushMsgContent pushMsgContent;

    public void setRepord(Context context, PushMsgContent pushMsgContent) {
        this.context = context;
        this.pushMsgContent = pushMsgContent;
    }

    @Override
    public void run() {
        if (!isNewPush(context, pushMsgContent)) {
            return;
        }
        String pid = pushMsgContent.getId();
        String tk = pushMsgContent.getTk();
        String status = pushMsgContent.getCb().split(":")[0];
        sendToMain(context, new Intent("action_msg_feedback").putExtra("pid", pid).putExtra("tk", tk)
                .putExtra("status", status).putExtra("des", pushMsgContent.getDes()), null, null, false);
        // The sleep setting is stored as mode-inTime-isToday-outTime-tk.
        if (SPUtils.getSleepMode(context, pid).endsWith("-" + tk)) {
            SPUtils.storeSleepSucc(context, pid, "true", System.currentTimeMillis() / 1000);
            context.sendBroadcast(new Intent(SleepSetReceiver.ACTION).putExtra("pid", pid)
                    .setPackage(context.getPackageName()));
        }
    }
}
