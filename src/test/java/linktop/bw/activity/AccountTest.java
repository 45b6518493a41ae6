/*
 * Tests logging in, registering by SMS code and resetting a forgotten password by SMS code. Each
 * test builds the real activities with Robolectric, types into their fields and clicks their
 * buttons. It then checks the next started activity, the toasts, the values saved through SPUtils
 * and the state CssServer holds. The small static helpers (type, click, toast, started) are shared
 * by the tests, while logIn and codeSent wrap the first steps of a login or a registration.
 * Replies that arrive later are awaited with until, so no check runs before the toast or SMS code
 * it needs exists.
 */
package linktop.bw.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.kidproject.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cssserver.CssServer;
import support.AppTest;
import utils.common.SPUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 2, 3 and 5: log in, register by SMS code, a new password by SMS code. */
public class AccountTest extends AppTest {
    /**
     * Eleven digits, the length the register screen asks for; the ten-digit number in the refusal
     * test is stopped with input_11phone.
     */
    static final String PHONE = "13800000002";

    /**
     * The cast to TextView also covers EditText fields. An unknown id gives a
     * NullPointerException, and a view of another kind gives a ClassCastException.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * performClick runs the view's listener at once on the test thread, so anything the listener
     * does synchronously is done when this returns.
     */
    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void toast(final String text) throws Exception {
        // Waits on the latest toast only, so a toast that is replaced before a check is missed.
        // Writing text.equals(...) keeps a missing toast (null) a plain false, and the wait goes
        // on.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    static String started(Activity a) throws Exception {
        // Returns the class name so callers can compare it with SomeActivity.class.getName().
        return nextStarted(a).getComponent().getClassName();
    }

    private SMSLoginActivity logIn(String phone, String psw) {
        // A fresh login screen is built on each call, so every attempt starts from empty fields.
        // The screen is returned so the caller can read what it started.
        SMSLoginActivity a = Robolectric.buildActivity(SMSLoginActivity.class).setup().get();
        type(a, R.id.edit_login_phone, phone);
        type(a, R.id.edit_login_psw, psw);
        click(a, R.id.btn_login);
        return a;
    }

    @Test
    public void logInGoesOnToTheWatchList() throws Exception {
        CssServer.addAccount(PHONE, "secret2");
        SMSLoginActivity a = logIn(PHONE, "secret2");
        assertEquals(LoadingActivity.class.getName(), started(a));
        assertEquals(PHONE + "@accounts.example", SPUtils.getAccountString(app, SPUtils.USER));
        assertEquals("secret2", SPUtils.getAccountString(app, PHONE + SPUtils.PSW));
        assertEquals(true, SPUtils.get(app, "isNewLogin", false));
        // no watch on the account yet: the loading step opens "add a watch"
        LoadingActivity l = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals(AddNewDeviceActivity.class.getName(), started(l));
        // with a watch bound on the server: the main screen, that watch current
        followed(app, "c0002", "akey02", "13900000002");
        l = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), started(l));
        // Once the bound watch is found, its id becomes the app-wide current device.
        assertEquals("c0002", BearApplication.deviceId);
    }

    @Test
    public void logInRefusesAWrongPasswordAnUnknownNumberAndNoServer() throws Exception {
        CssServer.addAccount(PHONE, "secret2");
        logIn(PHONE, "wrong22");
        toast(app.getString(R.string.psw_error));
        logIn("13800000009", "secret2");
        toast(app.getString(R.string.username_not_exist));
        CssServer.stop();
        SMSLoginActivity a = logIn(PHONE, "secret2");
        toast(app.getString(R.string.check_network));
        // A failed login starts nothing and leaves isNewLogin at its default of false.
        assertNull(org.robolectric.Shadows.shadowOf(a).getNextStartedActivity());
        assertEquals(false, SPUtils.get(app, "isNewLogin", false));
    }

    private SMSRegistActivity codeSent(String phone) throws Exception {
        SMSRegistActivity a = Robolectric.buildActivity(SMSRegistActivity.class).setup().get();
        type(a, R.id.edit_nr_number, phone);
        click(a, R.id.btn_nr_ms);
        // The number is copied into a final local so the anonymous Callable can read it.
        final String p = phone;
        // The code is taken from the server only after it exists, because sending is asynchronous.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return CssServer.getSmsCode(p) != null;
            }
        });
        return a;
    }

    @Test
    public void registerWithACodeAndAPassword() throws Exception {
        SMSLoginActivity login = Robolectric.buildActivity(SMSLoginActivity.class).setup().get();
        click(login, R.id.tv_login_regist);
        assertEquals(SMSRegistActivity.class.getName(), started(login));
        final SMSRegistActivity a = codeSent(PHONE);
        type(a, R.id.edit_nr_code, CssServer.getSmsCode(PHONE));
        click(a, R.id.bt_regist_next);
        // The password fields are filled only after bt_regist_ok shows, since that shows the code
        // was accepted.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return a.findViewById(R.id.bt_regist_ok).getVisibility() == View.VISIBLE;
            }
        });
        type(a, R.id.ed_psw_1, "secret3");
        type(a, R.id.ed_psw_2, "secret3");
        click(a, R.id.bt_regist_ok);
        Intent i = nextStarted(a);
        assertEquals(SMSUserNameActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(PHONE, i.getStringExtra("phone"));
        assertEquals(PHONE + "@accounts.example", SPUtils.getAccountString(app, SPUtils.USER));
        // A successful registration also finishes the login screen that opened it.
        assertTrue(login.isFinishing());
        // then the nickname, kept in the account's document on the server
        SMSUserNameActivity u = Robolectric.buildActivity(SMSUserNameActivity.class, i).setup().get();
        type(u, R.id.edit_user_name, "Mum");
        click(u, R.id.btn_user_name_ok);
        assertEquals(LoadingActivity.class.getName(), started(u));
        // The nickname is saved into the account's JSON document on the server, read here as bytes
        // and turned into a String.
        assertTrue(new String(CssServer.getDoc(PHONE)).contains("\"accName\":\"Mum\""));
    }

    @Test
    public void registerRefusesAShortNumberATakenNumberAndAWrongCode() throws Exception {
        SMSRegistActivity a = Robolectric.buildActivity(SMSRegistActivity.class).setup().get();
        type(a, R.id.edit_nr_number, "1380000000");
        click(a, R.id.btn_nr_ms);
        // A ten-digit number is refused locally, so the server never records a code for it.
        assertEquals(app.getString(R.string.input_11phone), ShadowToast.getTextOfLatestToast());
        assertNull(CssServer.getSmsCode("1380000000"));
        CssServer.addAccount("13800000005", "secret5");
        // For a number that is already registered the code is still sent; the refusal comes at the
        // next step.
        a = codeSent("13800000005");
        type(a, R.id.edit_nr_code, CssServer.getSmsCode("13800000005"));
        click(a, R.id.bt_regist_next);
        toast(app.getString(R.string.phone_has_registered));
        a = codeSent(PHONE);
        // Picks a code that is surely wrong: if the real one is 000000 it types 111111, otherwise
        // 000000.
        type(a, R.id.edit_nr_code, "000000".equals(CssServer.getSmsCode(PHONE)) ? "111111" : "000000");
        type(a, R.id.ed_psw_1, "secret3");
        type(a, R.id.ed_psw_2, "secret3");
        // bt_regist_next is skipped here, so the wrong code is caught by the final OK step.
        click(a, R.id.bt_regist_ok);
        toast(app.getString(R.string.confirm_code));
    }

    @Test
    public void forgottenPasswordIsSetAnewByCode() throws Exception {
        CssServer.addAccount(PHONE, "oldpsw");
        SMSLoginActivity login = Robolectric.buildActivity(SMSLoginActivity.class).setup().get();
        type(login, R.id.edit_login_phone, PHONE);
        click(login, R.id.tv_login_forget);
        // The number typed on the login screen is carried to the reset screen in the number extra.
        Intent i = nextStarted(login);
        assertEquals(PHONE, i.getStringExtra("number"));
        SMSFogortActivity f = Robolectric.buildActivity(SMSFogortActivity.class, i).setup().get();
        click(f, R.id.btn_forgot_code);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return CssServer.getSmsCode(PHONE) != null;
            }
        });
        type(f, R.id.edit_forgot_code, CssServer.getSmsCode(PHONE));
        type(f, R.id.edit_forgot_psw1, "newpsw");
        type(f, R.id.edit_forgot_psw2, "newpsw");
        click(f, R.id.btn_forgot_ok);
        toast("密码已重设");
        // The reset screen finishes itself once the new password is saved.
        assertTrue(f.isFinishing());
        // The same login screen is used again. After the reset the old password is refused and the
        // new one is accepted.
        type(login, R.id.edit_login_psw, "oldpsw");
        click(login, R.id.btn_login);
        toast(app.getString(R.string.psw_error));
        type(login, R.id.edit_login_psw, "newpsw");
        click(login, R.id.btn_login);
        assertEquals(LoadingActivity.class.getName(), started(login));
    }
}
