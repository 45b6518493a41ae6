package linktop.bw.activity;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import support.AppTest;
import utils.common.SPUtils;

import static org.junit.Assert.assertEquals;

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
}
