package linktop.bw.activity;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import support.AppTest;
import utils.common.SPUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launch routes to the intro, the main screen or the log-in screen. */
public class StartTest extends AppTest {
    private String routeFromWelcome() throws Exception {
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent i = nextStarted(a);
        return i.getComponent().getClassName();
    }

    @Test
    public void firstLaunchGoesToTheIntro() throws Exception {
        assertEquals(SpanlishActivity.class.getName(), routeFromWelcome());
        // the intro, once seen, goes on to log in and is not shown again
        SpanlishActivity s = Robolectric.buildActivity(SpanlishActivity.class).setup().get();
        s.findViewById(com.example.kidproject.R.id.btn_spanlish_start).performClick();
        assertEquals(SMSLoginActivity.class.getName(), nextStarted(s).getComponent().getClassName());
        assertEquals(SMSLoginActivity.class.getName(), routeFromWelcome());
    }

    @Test
    public void signedInLaunchGoesToTheMainScreen() throws Exception {
        signedIn("13800000001", "secret1");
        assertEquals(MainActivity.class.getName(), routeFromWelcome());
    }

    @Test
    public void signedOutLaunchGoesToLogIn() throws Exception {
        SPUtils.put(app, "isNewFirst_1", false);
        assertEquals(SMSLoginActivity.class.getName(), routeFromWelcome());
    }

    /** Runs what worker threads post for the given real time; the clock stands still, so no wait of the app ends. */
    private static void answersFor(long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void backDuringTheSplashOpensNothing() throws Exception {
        for (int wait : new int[] { 0, 1000 }) { // back before the server check answers, then after it (its 2.1 s running)
            ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
            answersFor(wait);
            c.pause().stop().destroy();
            answersFor(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertNull(shadowOf(c.get()).getNextStartedActivity());
        }
    }
}
