package linktop.bw.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.example.kidproject.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import cssserver.CssServer;
import support.AppTest;

import static linktop.bw.activity.AccountTest.click;
import static linktop.bw.activity.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would, under Robolectric against the stand-in server: Welcome, intro, log in, loading,
 * add a watch, relation, main screen; each screen is saved as target/screens/NN-Name.png (real pictures with
 * -Drobolectric.graphicsMode=NATIVE, on Linux/Windows x86-64 and macOS). It runs alone: mvn -B test -Dtest=StartApp.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {
    private int n;

    private Activity shot(Activity a) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // animations end
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++n, a.getClass().getSimpleName())));
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return a;
    }

    /** The screen the given one opens next, started and saved. */
    private Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
        Intent i = nextStarted(from);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return shot(Robolectric.buildActivity(expected, i).setup().get());
    }

    @Test
    public void startTheApp() throws Exception {
        CssServer.addAccount("13800000001", "secret1");
        CssServer.addWatch("c0001", "akey01", "13900000001");
        Activity a = shot(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        a = next(a, SpanlishActivity.class);
        click(a, R.id.btn_spanlish_start);
        a = next(a, SMSLoginActivity.class);
        type(a, R.id.edit_login_phone, "13800000001");
        type(a, R.id.edit_login_psw, "secret1");
        shot(a);
        click(a, R.id.btn_login);
        a = next(a, LoadingActivity.class);
        a = next(a, AddNewDeviceActivity.class);
        type(a, R.id.edit_add_pid, "c0001");
        type(a, R.id.edit_add_akey, "akey01");
        shot(a);
        click(a, R.id.btn_add_device);
        a = next(a, SetRelationActivity.class);
        click(a, R.id.cb_dad);
        shot(a);
        click(a, R.id.btn_other);
        next(a, MainActivity.class);
    }
}
