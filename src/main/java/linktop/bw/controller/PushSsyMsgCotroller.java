package linktop.bw.controller;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONArray;

import utils.objects.LocBean;
import utils.objects.PushMsgContent;

/**
 * 系统消息 (low battery, safe-zone arrive/leave/stay/move, answered-call location): the watch's
 * location with the push title and description, as "systemMsg" (popup, or LogsSysMapsActivity
 * from the notification).
 */
public class PushSsyMsgCotroller extends PushController implements Runnable {
    private final Context context;
    private final PushMsgContent pushMsgContent;

    public PushSsyMsgCotroller(Context context, PushMsgContent pushMsgContent) {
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
        if (TextUtils.isEmpty(title)) {
            title = kidName(context, pid);
        }
        String des = pushMsgContent.getDes();
        LocBean locBean = getLoc(context, pid, pushMsgContent.getOperation(), new JSONArray());
        if (locBean == null) {
            // No location to show: a plain notification.
            initNotification(context, title, des, new Intent(), 22);
            return;
        }
        sendToMain(context, new Intent("systemMsg").putExtra("data", locBean).putExtra("title", title)
                .putExtra("des", des).putExtra("pid", pid), title, des, true);
    }
}
