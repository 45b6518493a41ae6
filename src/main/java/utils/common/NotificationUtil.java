/*
 * Posts a high-priority notification with expandable text, after first vibrating and playing a
 * sound according to the user's settings through NotifyUtils.notify. Every call uses ID 898, so a
 * new notification replaces the previous one rather than stacking.
 */
package utils.common;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.BigTextStyle;

import com.example.kidproject.R;

@SuppressLint("InlinedApi")
public class NotificationUtil {

    public static void show(Context context, String title, String msg,
                            Intent resultIntent) {
        // Vibration and sound are played here, separately from the notification itself, so the
        // builder sets no defaults of its own.
        NotifyUtils.notify(context);
        LogUtils.e("---NotificationUtil", "msg: " + msg);
        BigTextStyle style = new BigTextStyle();
        style.bigText(msg);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context).setStyle(style).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title).setContentText(msg)
                .setPriority(Notification.PRIORITY_MAX);

        if (resultIntent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an earlier pending
            // intent under that code, and FLAG_ONE_SHOT lets it be sent only once.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
        } else {
            // Without a target, an empty Intent under request code 1 still gives the notification
            // a content intent, kept apart from the code-0 intent above.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1,
                    new Intent(), 16);
            mBuilder.setContentIntent(pendingIntent);
        }

        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification nc = mBuilder.build();
        // Auto-cancel removes the notification from the shade once it is tapped.
        nc.flags |= Notification.FLAG_AUTO_CANCEL;
        // Builds the notification and issues it.
        mNotifyMgr.notify(898, nc);
    }
}
