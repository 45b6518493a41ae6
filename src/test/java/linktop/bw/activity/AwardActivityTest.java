/*
 * Tests the rewards screen, opened from the main screen's side menu for the watch that
 * InteractiveFragmentTest.bind sets up. openAward waits until that watch is current, opens
 * AwardActivity and waits for the expected fragment. A long connection on the watch gives
 * AwardNormalFragment, and without one the screen gives AwardCodeFragment. save and untilProgress
 * act on the screen stored in award, so they work only after openAward has run. The checks cover
 * the progress text, toasts, the commands CssServer records and whether the award survives
 * reopening the screen.
 */
package linktop.bw.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.kidproject.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cssserver.CssServer;
import linktop.bw.fragment.AwardCodeFragment;
import linktop.bw.fragment.AwardNormalFragment;
import linktop.bw.fragment.InteractiveFragmentTest;
import support.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 41: rewards, opened from the side menu: a target, a top of hearts, the progress. */
public class AwardActivityTest extends AppTest {
    static final String PID = "c1001";
    /**
     * Set by openAward; save and untilProgress read it.
     */
    AwardActivity award;

    @Before
    public void bound() throws Exception {
        signedIn("13800000001", "secret1");
        InteractiveFragmentTest.bind(app);
    }

    /** Rewards opened from the main screen's side menu, its fragment loaded from the server. */
    private void openAward(final Class<?> fragment) throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu must wait until the main screen has made PID current, or the rewards would open
        // for no watch.
        until(new Callable<Boolean>() {
            public Boolean call() { return PID.equals(BearApplication.deviceId); }
        });
        main.findViewById(R.id.menu_2).performClick();
        Intent i = nextStarted(main);
        assertEquals(AwardActivity.class.getName(), i.getComponent().getClassName());
        award = Robolectric.buildActivity(AwardActivity.class, i).setup().get();
        // Waits for exactly one fragment of the expected class and for its save button, which
        // appears only once the fragment's view exists.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return award.getSupportFragmentManager().getFragments().size() == 1 && award.findViewById(R.id.sb_btn_save) != null
                        && fragment.isInstance(award.getSupportFragmentManager().getFragments().get(0));
            }
        });
    }

    /**
     * Fills target, top and current hearts, then saves; the top and current values are expected to
     * be numbers.
     */
    private void save(String target, String top, String cur) {
        ((EditText) award.findViewById(R.id.sb_et_target)).setText(target);
        ((EditText) award.findViewById(R.id.sb_et_top)).setText(top);
        ((EditText) award.findViewById(R.id.sb_et_cur)).setText(cur);
        award.findViewById(R.id.sb_btn_save).performClick();
    }

    private void untilProgress(final String text) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() { return text.equals(((TextView) award.findViewById(R.id.sb_tv_progress)).getText().toString()); }
        });
    }

    @Test
    public void setATargetAndATopThenSeeTheProgress() throws Exception {
        CssServer.setLongConn(PID, true);
        openAward(AwardNormalFragment.class);
        untilProgress("尚未设置奖励目标");
        // A top of abc is refused locally with a toast.
        save("Zoo", "abc", "1");
        assertEquals("红心数请输入数字", ShadowToast.getTextOfLatestToast());
        save("Zoo", "10", "3");
        // The progress shows current over top, 3 / 10 here, and the watch receives a command that
        // begins bonus_top:10.
        untilProgress("奖励进度：3 / 10");
        assertEquals("奖励设置成功", ShadowToast.getTextOfLatestToast());
        assertTrue(CssServer.commands(PID).get(0).startsWith("bonus_top:10:"));

        CssServer.reportHearts(PID, 4); // the child earns hearts on the watch
        // Reopening reads the hearts the watch reported, so the progress is now 4 / 10 and the
        // saved target is filled back in.
        openAward(AwardNormalFragment.class);
        untilProgress("奖励进度：4 / 10");
        assertEquals("Zoo", ((EditText) award.findViewById(R.id.sb_et_target)).getText().toString());
    }

    @Test
    public void noMoneyShowsItsMessage() throws Exception {
        CssServer.setLongConn(PID, true);
        // With the balance at 0 the save is refused: no command goes out and the progress text
        // stays unset.
        CssServer.setMoney(PID, 0);
        openAward(AwardNormalFragment.class);
        save("Zoo", "10", "0");
        until(new Callable<Boolean>() {
            public Boolean call() { return award.getString(R.string.nomoney).equals(ShadowToast.getTextOfLatestToast()); }
        });
        assertTrue(CssServer.commands(PID).isEmpty());
        assertEquals("尚未设置奖励目标", ((TextView) award.findViewById(R.id.sb_tv_progress)).getText().toString());
    }

    @Test
    public void withoutALongConnectionTheAwardIsKeptAsInfo() throws Exception {
        openAward(AwardCodeFragment.class);
        // Without a long connection the code fragment shows its SMS checkbox.
        assertEquals(View.VISIBLE, award.findViewById(R.id.sb_cb_sms).getVisibility());
        save("Park", "8", "2");
        untilProgress("奖励进度：2 / 8");
        // Saved without a command, the award is still read back after reopening: 2 / 8 and Park.
        openAward(AwardCodeFragment.class);
        untilProgress("奖励进度：2 / 8");
        assertEquals("Park", ((EditText) award.findViewById(R.id.sb_et_target)).getText().toString());
    }
}
