/*
 * Runnable that posts one notification titled with the app name, opening MainActivity in a new
 * task.
 */
package linktop.bw.controller;

import android.content.Context;
import android.content.Intent;

import com.example.kidproject.R;

import linktop.bw.activity.MainActivity;

/**
 * 自定义消息: the text after "custom:" is shown as a notification that opens the app.
 */
public class PushCustomMessageController extends PushController implements Runnable {
    private final Context context;
    private final String message;

    public PushCustomMessageController(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        // Text after the first "custom:", trimmed; e.g. "x custom: hi " gives "hi". With no marker
        // indexOf gives -1, so the text starts at index 6.
        String text = message.substring(message.indexOf("custom:") + "custom:".length()).trim();
        initNotification(context, context.getString(R.string.app_name), text,
                new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
    }
}
