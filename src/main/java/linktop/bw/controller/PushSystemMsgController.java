/*
 * Logs every field of a push message, then shows its title and description as a notification
 * through the inherited initNotification.
 */
package linktop.bw.controller;

import android.content.Context;
import android.content.Intent;

import utils.common.LogUtils;
import utils.objects.PushMsgContent;

public class PushSystemMsgController extends PushController {
    public void showPushMsg(Context context, PushMsgContent pushMsgContent) {
        String operation = pushMsgContent.getOperation();
        String tk = pushMsgContent.getTk();
        String id = pushMsgContent.getId();
        String des = pushMsgContent.getDes();
        String cb = pushMsgContent.getCb();
        String title = pushMsgContent.getTitle();
        // The log uses LogUtils.e at error level, so these fields are printed for every message
        // that reaches this method.
        LogUtils.e("default push msg ", "operation:" + operation + " tk:" + tk
                + " id:" + id + " cb:" + cb + " title:" + title + " des:" + des);
        Intent resultIntent = new Intent();
        // Title and des are shown with an empty Intent, and 22 is
        // passed to initNotification.
        initNotification(context, title, des, resultIntent, 22);
    }
}
