/*
 * Tests the add-a-watch screen, which binds or follows a watch from a single code field holding an
 * id and key separated by a space, or from separate id and key fields. It also covers a bind push
 * delivered through JPushMessageReceiver. Before each test, MainActivityTest.account signs in an
 * account, and watch PID3 is created on CssServer with key k3. A valid request leads on to
 * SetRelationActivity for that watch, with the kind of back navigation chosen by how the screen
 * was opened.
 */
package linktop.bw.activity;

import android.content.Intent;
import android.widget.TextView;

import com.example.kidproject.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import cn.jpush.android.api.JPushInterface;
import cssserver.CssServer;
import linktop.bw.broadcast.JPushMessageReceiver;
import support.AppTest;

import static linktop.bw.activity.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: bind or follow a watch by its code, or by id and key; the bind push. */
public class AddNewDeviceActivityTest extends AppTest {
    static final String PID3 = "c1000003";

    /**
     * Runs before every test, so each one starts with a signed-in account and a fresh PID3.
     */
    @Before
    public void account() throws Exception {
        MainActivityTest.account(app);
        CssServer.addWatch(PID3, "k3", "13900000003");
    }

    AddNewDeviceActivity fromTheDrawer() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the screen the way a user does, through bottomMenu_A on the main screen, and
        // checks the intent before building from it.
        a.findViewById(R.id.bottomMenu_A).performClick();
        Intent i = nextStarted(a);
        assertEquals(AddNewDeviceActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(AddNewDeviceActivity.class, i).setup().get();
    }

    @Test
    public void bindByCodeThenSetTheRelation() throws Exception {
        final AddNewDeviceActivity d = fromTheDrawer();
        ((TextView) d.findViewById(R.id.edit_add_code)).setText("c9999999 k9");
        // An id the server does not know gives error_qrcode and starts nothing.
        d.findViewById(R.id.btn_add_device).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return d.getString(R.string.error_qrcode).equals(toast());
            }
        });
        assertNull(shadowOf(d).getNextStartedActivity());

        ((TextView) d.findViewById(R.id.edit_add_code)).setText(PID3 + " k3");
        d.findViewById(R.id.btn_add_device).performClick();
        Intent i = nextStarted(d);
        // Opened without a type extra, the screen sends SetRelationActivity TYPE_BACK, which
        // differs from the case where it is opened from LoadingActivity.
        assertEquals(SetRelationActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(PID3, i.getStringExtra("devid"));
        assertEquals(SetRelationActivity.TYPE_BACK, i.getStringExtra("typeIntent"));
        assertEquals(d.getString(R.string.send_verify_code_suc), toast());
        assertTrue(d.isFinishing());

        // a second request for the same watch: already bound
        final AddNewDeviceActivity again = Robolectric.buildActivity(AddNewDeviceActivity.class).setup().get();
        ((TextView) again.findViewById(R.id.edit_add_pid)).setText(PID3);
        ((TextView) again.findViewById(R.id.edit_add_akey)).setText("k3");
        // The same watch asked for again, this time through the id and key fields, is refused with
        // hasBind.
        again.findViewById(R.id.btn_add_device).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return again.getString(R.string.hasBind).equals(toast());
            }
        });
    }

    @Test
    public void followByIdAndKeyWithNoWatchYetGoesOnWithoutBack() throws Exception {
        // Another number is registered on PID3 first, so this account's request does not bind the
        // watch as the first member.
        CssServer.member(PID3, "13800000009", true);
        AddNewDeviceActivity d = Robolectric.buildActivity(AddNewDeviceActivity.class,
                new Intent(app, AddNewDeviceActivity.class).putExtra("type", "LoadingActivity")).setup().get();
        // With every field empty, the click only shows a prompt.
        d.findViewById(R.id.btn_add_device).performClick();
        assertEquals("请输入手表二维码，或手表ID和验证码", toast());
        ((TextView) d.findViewById(R.id.edit_add_pid)).setText(PID3);
        ((TextView) d.findViewById(R.id.edit_add_akey)).setText("k3");
        d.findViewById(R.id.btn_add_device).performClick();
        Intent i = nextStarted(d);
        // Opened with type set to LoadingActivity, the screen gives TYPE_NO_BACK.
        assertEquals(SetRelationActivity.TYPE_NO_BACK, i.getStringExtra("typeIntent"));
        assertEquals(PID3, BearApplication.deviceId);
        // No relation is stored for this account yet; it is set on the next screen.
        assertNull(CssServer.relations(PID3).get(ME));
    }

    @Test
    public void theBindPushGoesOnToTheRelation() throws Exception {
        AddNewDeviceActivity d = Robolectric.buildActivity(AddNewDeviceActivity.class).setup().get();
        // A received JPush message with the text bind and a JSON extra naming the watch, passed
        // straight to the receiver's onReceive.
        Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .putExtra(JPushInterface.EXTRA_MESSAGE, "bind")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"id\":\"" + PID3 + "\",\"cb\":\"0:bind:1\"}");
        new JPushMessageReceiver().onReceive(app, push);
        // The push leads to the relation screen for the watch named in the extra.
        Intent i = nextStarted(d);
        assertEquals(SetRelationActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(PID3, i.getStringExtra("devid"));
    }
}
