/*
 * Opens MoreSetActivity with extra 0, its account-and-security list, and checks sign-out and
 * profile editing against the fake server CssServer. Rows are read by adapter position: 0 the head
 * image, 1 the name, 2 gender, 3 email, 4 the phone number and 5 the row that opens the password
 * reset. Row holders exist only after layout, so row() may return null and the position-based
 * until waits for a value to appear. Edits go through the latest dialog or popup window, and the
 * saved profile is checked on the server's document, in the local user table and by opening the
 * screen again.
 */
package linktop.bw.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.kidproject.R;

import com.zendatro.API.CSSApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import cssserver.CssServer;
import linktop.bw.activity.MoreSetActivity;
import linktop.bw.activity.SMSFogortActivity;
import linktop.bw.activity.SMSLoginActivity;
import support.AppTest;
import utils.common.SPUtils;
import utils.db.UserInfoManager;
import utils.nets.HttpUtils;
import utils.nets.PushManage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 and 6: account and security in MoreSetActivity (extra 0): sign out; the profile loaded, edited, saved. */
public class AccAndSecFragmentTest extends AppTest {
    /**
     * The account signed in by every test, also the phone number that row 4 shows.
     */
    static final String PHONE = "13800000004";

    /**
     * Each call builds a new activity, which lets the profile test check that a reopened screen
     * reads back the saved values.
     */
    private MoreSetActivity open() {
        return Robolectric.buildActivity(MoreSetActivity.class, new Intent().putExtra("extra", 0)).setup().get();
    }

    /**
     * p is an adapter position.
     */
    private static TextView row(Activity a, int p, int id) {
        RecyclerView.ViewHolder h = ((RecyclerView) a.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(p);
        return h == null ? null : (TextView) h.itemView.findViewById(id); // null until laid out
    }

    /**
     * Throws a NullPointerException if position p has no holder yet, so callers first wait for
     * that row with until.
     */
    private static void clickRow(Activity a, int p) {
        ((RecyclerView) a.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(p).itemView.performClick();
    }

    /**
     * Waits until row p's value view holds exactly the given text; a missing holder counts as not
     * yet.
     */
    private static void until(final Activity a, final int p, final String value) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                TextView v = row(a, p, R.id.shell_row_value);
                return v != null && value.equals(v.getText().toString());
            }
        });
    }

    /**
     * Works on whichever dialog was shown last, so the preceding click must have opened the edit
     * dialog.
     */
    private static void typeInDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.editText1)).setText(text);
        d.findViewById(R.id.btn_pos).performClick();
    }

    @Test
    public void signOutUnbindsPushAndGoesBackToLogIn() throws Exception {
        signedIn(PHONE, "secret4");
        // Binding the push registration id "reg-4" ends with the bind flag set, and the server
        // then holds that id for the phone.
        new PushManage().executeBindPush(app, "reg-4");
        until(new Callable<Boolean>() {
            public Boolean call() {
                return SPUtils.getBindPushBoolean(app);
            }
        });
        assertEquals("reg-4", CssServer.getPushRegId(PHONE));
        MoreSetActivity m = open();
        // Sign-out clears the server's registration id and the bind flag, stores isNewLogin as
        // false, starts SMSLoginActivity and finishes the screen.
        m.findViewById(R.id.btn_signout).performClick();
        assertEquals(SMSLoginActivity.class.getName(), nextStarted(m).getComponent().getClassName());
        assertEquals(null, CssServer.getPushRegId(PHONE));
        assertFalse(SPUtils.getBindPushBoolean(app));
        assertEquals(false, SPUtils.get(app, "isNewLogin", true));
        assertTrue(m.isFinishing());
    }

    @Test
    public void signOutWithoutTheServerStaysSignedIn() throws Exception {
        signedIn(PHONE, "secret4");
        // The bind flag is set directly, then the server stopped, so the unbind during sign-out
        // cannot reach it.
        SPUtils.setBindPushBoolean(app, true);
        CssServer.stop();
        MoreSetActivity m = open();
        m.findViewById(R.id.btn_signout).performClick();
        // A failed unbind shows the check_net toast and the screen stays open.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.check_net).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(m.isFinishing());
        // The default here is false, so reading true proves a stored true that sign-out left in
        // place, while the first test read false against a default of true.
        assertEquals(true, SPUtils.get(app, "isNewLogin", false));
    }

    @Test
    public void profileIsLoadedEditedSavedAndReadBack() throws Exception {
        signedIn(PHONE, "secret4");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40x40 PNG is stored as a server file, and its reference is put in the profile as
        // img_r, the head image the screen loads.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String oldRef = CssServer.addFile(PHONE, png.toByteArray());
        // Row titles come from acc_and_sec, index 0 showing at position 1 and index 4 at position
        // 5, one behind the adapter position; the first gender entry is used as the boy value.
        String[] rows = app.getResources().getStringArray(R.array.acc_and_sec);
        String boy = app.getResources().getStringArray(R.array.gender)[0];
        CssServer.putDoc(PHONE, new JSONObject().put("accName", "Mum").put("gender", boy)
                .put("email", "mum@example.com").put("img_r", oldRef).toString().getBytes());
        final MoreSetActivity m = open();
        // The name row showing "Mum" marks the profile as loaded.
        until(m, 1, "Mum");
        assertEquals(app.getString(R.string.acc_head_image), row(m, 0, R.id.shell_row_title).getText().toString());
        assertEquals(rows[0], row(m, 1, R.id.shell_row_title).getText().toString());
        assertEquals(boy, row(m, 2, R.id.shell_row_value).getText().toString());
        assertEquals("mum@example.com", row(m, 3, R.id.shell_row_value).getText().toString());
        assertEquals(PHONE, row(m, 4, R.id.shell_row_value).getText().toString());
        assertEquals(rows[4], row(m, 5, R.id.shell_row_title).getText().toString());
        // The head image is loaded from img_r, so the wait ends once the ImageView has a drawable.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) m.findViewById(R.id.img_head)).getDrawable() != null;
            }
        });

        clickRow(m, 1);
        typeInDialog("Dad");
        until(m, 1, "Dad");
        // An invalid email shows the format toast, and the second entry is typed into the latest
        // dialog again.
        clickRow(m, 3);
        typeInDialog("not-an-email");
        assertEquals("输入邮箱地址格式错误", ShadowToast.getTextOfLatestToast());
        typeInDialog("dad@example.com");
        until(m, 3, "dad@example.com");
        // The gender row opens a popup window; its second item sets the value to the girl string.
        clickRow(m, 2);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_item_2).performClick();
        String girl = app.getString(R.string.girl);
        until(m, 2, girl);
        // Choosing a photo starts an activity for a result, which is answered with a file URI of a
        // 300x300 red PNG written to the cache directory.
        clickRow(m, 0);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.babyhead_btn_choosephoto).performClick();
        File photo = new File(app.getCacheDir(), "photo.png");
        Bitmap red = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(photo);
        red.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // After the photo the fragment reports a change to save.
        assertTrue(((AccAndSecFragment) m.getSupportFragmentManager().findFragmentById(R.id.more_set_container)).getChangeInfo());

        // The toolbar's right button saves, and the screen finishes with result code 733.
        m.findViewById(R.id.shell_tb_right).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return m.isFinishing();
            }
        });
        assertEquals(733, shadowOf(m).getResultCode());
        // The server document holds the new name, gender and email, and img_r points to a new file
        // that exists.
        JSONObject doc = new JSONObject(new String(CssServer.getDoc(PHONE)));
        assertEquals("Dad", doc.getString("accName"));
        assertEquals(girl, doc.getString("gender"));
        assertEquals("dad@example.com", doc.getString("email"));
        assertNotEquals(oldRef, doc.getString("img_r"));
        assertNotNull(CssServer.getFile(doc.getString("img_r")));
        // The local user table is updated too, under PHONE plus "@accounts.example".
        assertEquals("Dad", new UserInfoManager.Builder(app).build().queryUserInfo(PHONE + "@accounts.example").getName());
        // opened again, the screen reads the saved profile back
        MoreSetActivity again = open();
        until(again, 1, "Dad");
        until(again, 3, "dad@example.com");
    }

    @Test
    public void changedPasswordKeepsTheAppSignedIn() throws Exception {
        signedIn(PHONE, "secret4");
        MoreSetActivity m = open();
        until(m, 4, PHONE); // the profile is loaded with the old password
        // Row 5 starts the reset screen with the phone number in the "number" extra.
        clickRow(m, 5);
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(PHONE, i.getStringExtra("number"));
        SMSFogortActivity f = Robolectric.buildActivity(SMSFogortActivity.class, i).setup().get();
        // Requests an SMS code, then waits until the fake server has one for the phone.
        f.findViewById(R.id.btn_forgot_code).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return CssServer.getSmsCode(PHONE) != null;
            }
        });
        ((TextView) f.findViewById(R.id.edit_forgot_code)).setText(CssServer.getSmsCode(PHONE));
        ((TextView) f.findViewById(R.id.edit_forgot_psw1)).setText("newpsw4");
        ((TextView) f.findViewById(R.id.edit_forgot_psw2)).setText("newpsw4");
        // Both password fields match, so the reset succeeds with the "密码已重设" toast.
        f.findViewById(R.id.btn_forgot_ok).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return "密码已重设".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A call right after the reset still returns 200, so the app stays signed in.
        assertEquals(200, (int) HttpUtils.newInstance(app).deviceList().getStatus());
        CSSApi.clearCache(app); // the old password is refused at log-in
        assertEquals(401, (int) HttpUtils.newInstance(app).SetUserInfo(PHONE + "@accounts.example", "secret4").getToken().getStatus());
    }
}
