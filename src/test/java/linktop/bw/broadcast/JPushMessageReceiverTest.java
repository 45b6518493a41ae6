/*
 * Sends pushes into the app the way the JPush SDK broadcasts them, then checks what the signed-in
 * user ends up with: popup dialogs, notifications, chat rows, stored timeline entries and started
 * screens. Each test builds its push with push(), which packs title, description, watch id and the
 * "status:operation:tk" callback into the extra JSON, sends it and idles the main looper. Tests
 * about the main screen call openMain() first, which leaves the built activity in mc and main. The
 * helpers notifications(), notificationWhen() and popupWhen() read Robolectric's shadow state and
 * wait on it with until from AppTest, because the tests wait for these effects rather than expect
 * them at once.
 */
package linktop.bw.broadcast;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.kidproject.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.jpush.android.api.JPushInterface;
import cssserver.CssServer;
import linktop.bw.activity.BearApplication;
import linktop.bw.activity.LogsSysMapsActivity;
import linktop.bw.activity.MainActivity;
import linktop.bw.activity.PackActivity;
import support.AppTest;
import utils.common.SPUtils;
import utils.db.TimeLineDBManager;
import utils.objects.TimeLineBean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 26, 31, 32, 49, 52, 53: pushes as the JPush SDK delivers them, up to what the user sees. */
public class JPushMessageReceiverTest extends AppTest {
    /**
     * PID is the watch every push from push() names in its "id" field and whose timeline is
     * queried; PHONE is the account that is signed in.
     */
    static final String PID = "c6001", PHONE = "13800000006";
    /**
     * Only openMain() sets mc and main, so both stay null in operationsReachTheirControllers,
     * which checks broadcasts and notifications instead of screens.
     */
    ActivityController<MainActivity> mc;
    MainActivity main;


    /**
     * Sign-in comes first, then the follow and the current device, all before MainActivity is
     * built, so the activity's setup already finds watch PID current.
     */
    void openMain() throws Exception {
        signedIn(PHONE, "secret6");
        followed(app, PID, "k6", "13900000006");
        BearApplication.getInstance().setCurrentDevice(PID);
        mc = Robolectric.buildActivity(MainActivity.class).setup();
        main = mc.get();
    }

    /** A push for the watch as the JPush SDK broadcasts it: cb is "status:operation:tk". */
    void push(String message, String cb, String title, String des) throws Exception {
        // Every push from this helper targets PID; "f" is sent empty, and title and description
        // are what the notification or popup shows in the tests that fill them.
        JSONObject extra = new JSONObject().put("title", title).put("description", des).put("id", PID)
                .put("cb", cb).put("f", "");
        // setPackage keeps the broadcast to the app's own receivers; the message text rides in
        // EXTRA_MESSAGE and the JSON, as a string, in EXTRA_EXTRA.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_MESSAGE, message).putExtra(JPushInterface.EXTRA_EXTRA, extra.toString()));
        // Idling the main looper runs the receiver, and whatever it posts to the main thread,
        // before the caller's next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notifications shown with a text (the push service's foreground one has none). */
    List<Notification> notifications() {
        List<Notification> l = new ArrayList<Notification>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // The test is for a null text only, so a notification whose text is empty still
            // counts.
            if (n.extras.getCharSequence(Notification.EXTRA_TEXT) != null) l.add(n);
        }
        return l;
    }

    /**
     * Waits until at least one notification with a text exists and returns the first one in the
     * shadow manager's list.
     */
    Notification notificationWhen() throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() { return !notifications().isEmpty(); }
        });
        return notifications().get(0);
    }

    /**
     * Fails with a ClassCastException if the id is not a TextView, and with a NullPointerException
     * if the dialog lacks the id.
     */
    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The showing dialog that holds the view id, waiting for it. */
    public static Dialog popupWhen(final int id) throws Exception {
        // A one-element array lets the anonymous Callable hand the found dialog back, since a
        // captured local must stay unchanged.
        final Dialog[] d = new Dialog[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Every dialog ever shown is scanned; isShowing skips dismissed ones, so after a
                // dismiss only a newly shown popup can match.
                for (Dialog x : ShadowDialog.getShownDialogs()) {
                    if (x.isShowing() && x.findViewById(id) != null) d[0] = x;
                }
                return d[0] != null;
            }
        });
        return d[0];
    }

    /** Job 31: the child's own recording, and an SOS one, off the chat tab. */
    @Test
    public void recordingPushShowsDotPopupAndRefreshesTimeline() throws Exception {
        openMain();
        // The fake server keeps the recording and returns its token, which the push callback then
        // carries as "1:hello_record:tk".
        final String tk = CssServer.reportRecording(PID, "hello_record", new byte[]{1, 2, 3}, 4);
        push("rec", "1:hello_record:" + tk, "", "");
        Dialog d = popupWhen(R.id.shell_msg_text);
        String name = BearApplication.getInstance().getNameOfkid(PID);
        // Title and description are pushed empty, so the popup's title and text here come from the
        // app itself and name the kid from getNameOfkid.
        assertEquals("录音提醒", text(d, R.id.shell_msg_title));
        assertEquals("您的" + name + "发来一段最新录音。", text(d, R.id.shell_msg_text));
        // The chat tab is not open, so the new recording shows as a dot on tab 1.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_tab1_dot).getVisibility());
        // The newest timeline row stored for PID carries the pushed token.
        assertEquals(tk, TimeLineDBManager.getInstance(app).query(PID).get(0).getToken());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.sb_rv_chat)).getAdapter().getItemCount());
        assertTrue(notificationWhen().extras.getCharSequence(Notification.EXTRA_TEXT).length() > 0);

        // Dismissing the first popup is needed, because popupWhen would otherwise find it again
        // instead of the SOS one.
        d.dismiss();
        String sos = CssServer.reportRecording(PID, "sos_record", new byte[]{4, 5}, 2);
        // The sos_record operation changes both texts: the popup text differs and the title starts
        // with the shell_sos string.
        push("rec", "1:sos_record:" + sos, "", "");
        d = popupWhen(R.id.shell_msg_text);
        assertEquals("您的" + name + "发来紧急求救录音。", text(d, R.id.shell_msg_text));
        assertTrue(text(d, R.id.shell_msg_title).startsWith(main.getString(R.string.shell_sos)));
        // Two pushes give two chat rows.
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.sb_rv_chat)).getAdapter().getItemCount());
    }

    /** Job 32: the watch's report on a sent message marks it in the chat. */
    @Test
    public void messageFeedbackUpdatesTheChat() throws Exception {
        openMain();
        // Opens the chat tab, types "hi" and sends it.
        main.findViewById(R.id.tab1).performClick();
        ((EditText) main.findViewById(R.id.sb_et_msg)).setText("hi");
        main.findViewById(R.id.sb_btn_send).performClick();
        // The report push must carry the sent message's token, so the test waits until the
        // server's token is stored on the first row.
        until(new Callable<Boolean>() {
            public Boolean call() {
                List<TimeLineBean> l = TimeLineDBManager.getInstance(app).query(PID);
                return !l.isEmpty() && l.get(0).getToken() != null && !l.get(0).getToken().isEmpty();
            }
        });
        String tk = TimeLineDBManager.getInstance(app).query(PID).get(0).getToken();
        // The description "已读" is the state that the report writes to the message.
        push("report", "1:cmd_report:" + tk, "", "已读");
        // Waits for the stored state first, then for the list to have child views, since the row's
        // state view is read from the first laid-out child.
        until(new Callable<Boolean>() {
            public Boolean call() { return "已读".equals(TimeLineDBManager.getInstance(app).query(PID).get(0).getIsRead()); }
        });
        RecyclerView list = (RecyclerView) main.findViewById(R.id.sb_rv_chat);
        until(new Callable<Boolean>() {
            public Boolean call() { return list.getChildCount() > 0; }
        });
        assertEquals("已读", ((TextView) list.getChildAt(0).findViewById(R.id.tv_message_state)).getText().toString());
    }

    /** Job 26: a new SIM card in the watch asks for its number and stores it. */
    @Test
    public void newSimPushAsksForTheNumber() throws Exception {
        openMain();
        // The start's profile download stores the watch's number it has on the server; it ends before the push.
        until(() -> "13900000006".equals(SPUtils.get(app, "simcode" + PID, "")));
        // The sim push comes only after the number from the server is stored, so the dialog's
        // entry is what replaces it.
        push("sim", "1:new_sim_loc:7", "", "");
        Dialog d = popupWhen(R.id.editText1);
        ((EditText) d.findViewById(R.id.editText1)).setText("13911112222");
        // The positive button writes the typed number both to preferences under "simcode" plus PID
        // and to BearApplication.simCode.
        d.findViewById(R.id.btn_pos).performClick();
        assertEquals("13911112222", SPUtils.get(app, "simcode" + PID, ""));
        assertEquals("13911112222", BearApplication.simCode);
    }

    /** Job 49: a payment push; its notification opens the package screen on the query tab. */
    @Test
    public void paymentPushOpensPackageQuery() throws Exception {
        openMain();
        // The notification's text is the pushed description "余额 20 元".
        push("pay", "1:pay_balance:8", "充值成功", "余额 20 元");
        Notification n = notificationWhen();
        assertEquals("余额 20 元", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Handing the notification's saved intent to MainActivity as a new intent stands for
        // tapping it; MainActivity then starts PackActivity.
        mc.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        Intent pack = nextStarted(main);
        assertEquals(PackActivity.class.getName(), pack.getComponent().getClassName());
        // The disabled query button and the enabled buy button show that the screen opened on the
        // query tab.
        PackActivity p = Robolectric.buildActivity(PackActivity.class, pack).setup().get();
        assertFalse(p.findViewById(R.id.btn_pack_query).isEnabled());
        assertTrue(p.findViewById(R.id.btn_pack_buy).isEnabled());
    }

    /** The in-app broadcasts sent with this action. */
    List<Intent> sent(String action) {
        // Filters the shadow application's log of every broadcast sent so far by action, the
        // pushes themselves included.
        List<Intent> l = new ArrayList<Intent>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) l.add(i);
        }
        return l;
    }

    /** Job 52: each operation reaches its handler; ignored ones show nothing, unknown ones a plain notification. */
    @Test
    public void operationsReachTheirControllers() throws Exception {
        // Only a sign-in, no main screen, so the bind push is checked by the broadcast it causes.
        signedIn(PHONE, "secret6");
        push("b", "1:bind:1", "", "");
        assertEquals(PID, sent(JPushMessageReceiver.ACTION_BIND_SUCCESS).get(0).getStringExtra(JPushMessageReceiver.EXTRA_DEVID));
        // The sleep mode is stored with token "55", the same token the next cmd_report carries, so
        // that report confirms the sleep setting.
        SPUtils.storeSleepMode(app, PID, 1, "22:00", "1", "07:00", "55");
        push("r", "1:cmd_report:55", "", "");
        until(new Callable<Boolean>() {
            public Boolean call() { return sent(SleepSetReceiver.ACTION).size() == 1; }
        });
        // The same report also goes out as "action_msg_feedback" with tk 55, and the stored sleep
        // success starts with PID followed by "-true-".
        assertEquals("55", sent("action_msg_feedback").get(0).getStringExtra("tk"));
        assertTrue(SPUtils.getSleepSucc(app, PID).startsWith(PID + "-true-"));
        // Each push() sends exactly one broadcast, so a rise of exactly 2 after the charging push
        // and the push with an empty callback means the receiver sent none of its own for either.
        int before = shadowOf(app).getBroadcastIntents().size();
        push("c", "1:charging:3", "", "");
        push("e", "", "", "");
        assertEquals(before + 2, shadowOf(app).getBroadcastIntents().size());
        assertTrue(notifications().isEmpty());
        // An operation the app has no handler for still gives a plain notification with the
        // description as text.
        push("n", "1:new_feature:9", "通知", "新功能");
        assertEquals("新功能", notificationWhen().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A message with an empty callback and the "custom: " prefix is shown as a notification
        // whose text is the rest of the message, "你好".
        push("custom: 你好", "", "", "");
        until(new Callable<Boolean>() {
            public Boolean call() { return "你好".equals("" + notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)); }
        });
    }

    /** Job 53: a system message (low battery) as broadcast pops up; from its notification it opens the map. */
    @Test
    public void systemMessageReachesMainActivity() throws Exception {
        openMain();
        // The location reported before the push carries the 50 that the map intent later holds as
        // "radius".
        CssServer.reportLocation(PID, 31.2, 121.5, 10, 0, 50, "");
        push("s", "1:low_bat:11", "电量低", "手表电量 10%");
        Dialog d = popupWhen(R.id.shell_msg_text);
        assertEquals("电量低", text(d, R.id.shell_msg_title));
        assertEquals("手表电量 10%", text(d, R.id.shell_msg_text));
        // The popup's look button starts LogsSysMapsActivity straight away.
        d.findViewById(R.id.shell_msg_look).performClick();
        assertEquals(LogsSysMapsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // The notification of the same push, delivered as a new intent, starts the map again with
        // the description as "message" and the radius 50.
        mc.newIntent(shadowOf(notificationWhen().contentIntent).getSavedIntent());
        Intent map = nextStarted(main);
        assertEquals(LogsSysMapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("手表电量 10%", map.getStringExtra("message"));
        assertEquals(50, map.getIntExtra("radius", 0));
    }
}
