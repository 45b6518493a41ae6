package support;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import cssserver.CssServer;
import utils.common.SPUtils;
import utils.nets.HttpUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the stand-in server on a free port of 127.0.0.1, the app's setting pointing at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        CssServer.start(port);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("css_host", "127.0.0.1").putString("css_port", "" + port).commit();
    }

    @After
    public void stopServer() {
        CssServer.stop();
    }

    /** Runs the main looper (and its clock) until the condition holds, while worker threads talk to the server. */
    public static void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The next activity the given one started, waiting for it. */
    public static Intent nextStarted(final Activity a) throws Exception {
        final Intent[] i = new Intent[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                i[0] = shadowOf(a).getNextStartedActivity();
                return i[0] != null;
            }
        });
        return i[0];
    }

    /** The next activity of the given class that the given one started, waiting for it; what it started on its own
     *  meanwhile (an account with no watch gets the add-watch screen once its watch list arrives) is passed over. */
    public static Intent nextStarted(final Activity a, final Class<?> cls) throws Exception {
        final Intent[] i = new Intent[1];
        until(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null && i[0].getComponent() != null
                && cls.getName().equals(i[0].getComponent().getClassName()));
        return i[0];
    }

    /** A watch on the server, followed by the signed-in account. */
    public static void followed(Application app, String pid, String key, String sim) throws Exception {
        CssServer.addWatch(pid, key, sim);
        assertEquals(200, (int) HttpUtils.newInstance(app).follow_req(pid, key).getStatus());
    }

    /** The page's script calls the bridge on a WebView thread, not on the main one. */
    public static void fromPage(Runnable call) throws Exception {
        Thread t = new Thread(call);
        t.start();
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An account registered on the server and signed in on the app, as SMSLoginActivity leaves it (its first-start
     *  guide already seen). */
    protected void signedIn(String phone, String psw) throws Exception {
        CssServer.addAccount(phone, psw);
        SPUtils.storeAccountString(app, "_userI", phone + "@accounts.example");
        SPUtils.storeAccountString(app, phone + "_passW", psw);
        SPUtils.put(app, "isNewLogin", true);
        SPUtils.put(app, "isNewFirst_1", false);
        SPUtils.put(app, "guide_", false);
    }
}
