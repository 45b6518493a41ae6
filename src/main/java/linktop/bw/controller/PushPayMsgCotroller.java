package linktop.bw.controller;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import utils.objects.PushMsgContent;

/**
 * 余额充值 / 套餐购买: a notification that opens the package query ("goto_PackAty"). No broadcast,
 * since MainActivity starts PackActivity at once for that action.
 */
public class PushPayMsgCotroller extends PushController implements Runnable {
    private final Context context;
    private final PushMsgContent pushMsgContent;

    public PushPayMsgCotroller(Context context, PushMsgContent pushMsgContent) {
        this.context = context;
        this.pushMsgContent = pushMsgContent;
    }

    @Override
    public void run() {
        if (!isNewPush(context, pushMsgContent)) {
            return;
        }
        String pid = pushMsgContent.getId();
        String title = pushMsgContent.getTitle();
        initNotification(context, TextUtils.isEmpty(title) ? kidName(context, pid) : title,
                pushMsgContent.getDes(), toMain(context, new Intent("goto_PackAty").putExtra("pid", pid)), 0);
    }
}
