/*
 * Checks that the pedometer, members and contacts screens, each opened from a side-menu item of a
 * main screen built by DevManageActivityTest.mainWithWatch, show what CssServer holds for watch
 * PID. The @Before signs ME in and gives the watch two members and a profile doc. fromMenu clicks
 * the item, checks that the started intent targets the expected class, keeps main and that intent
 * in fields, and builds the screen from it. rows and info read the list and info text that all
 * three screens share. Results are read only after until, because each screen loads from the
 * server asynchronously.
 */
package linktop.bw.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.kidproject.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cssserver.CssServer;
import support.AppTest;
import utils.common.DevListUtil;
import utils.common.SPUtils;

import static linktop.bw.activity.DevManageActivityTest.ME;
import static linktop.bw.activity.DevManageActivityTest.PID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 51: the pedometer, members and contacts screens of the main screen's side menu. */
public class SideMenuScreensTest extends AppTest {
    /**
     * Set by fromMenu; the contacts test later delivers an activity result back into this main
     * screen.
     */
    MainActivity main;
    /**
     * Kept so that a second screen can be built from the same intent, as in the pedometer test
     * after the server stops.
     */
    Intent started;

    @Before
    public void watchWithTwoMembers() throws Exception {
        signedIn(ME, "secret1");
        CssServer.addWatch(PID, "ak1", "13900000009");
        CssServer.addMember(PID, ME, "爸爸");
        CssServer.addMember(PID, "13800000002", "妈妈");
        // devName is the first line of the pedometer info text; adminacc holds ME's account, and
        // the members test expects the member with phone ME to be marked as administrator.
        CssServer.setDoc(PID, "{\"devName\":\"小明\",\"adminacc\":\"" + ME + "@accounts.example\"}");
    }

    <T extends Activity> T fromMenu(int menu, Class<T> cls) throws Exception {
        main = DevManageActivityTest.mainWithWatch();
        main.findViewById(menu).performClick();
        started = nextStarted(main);
        assertEquals(cls.getName(), started.getComponent().getClassName());
        // The screen is built from the very intent main started, so its extras reach it as they
        // would on a device.
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    static String rows(Activity a) {
        ListView lv = (ListView) a.findViewById(R.id.sb_lv);
        StringBuilder sb = new StringBuilder();
        // The adapter is checked on each pass, so a list with no adapter gives "". Each item's
        // toString is followed by '|', so two rows read "a|b|".
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) sb.append(lv.getAdapter().getItem(i)).append('|');
        return sb.toString();
    }

    static String info(Activity a) {
        return ((TextView) a.findViewById(R.id.sb_tv_info)).getText().toString();
    }

    @Test
    public void pedometerShowsTheServersDailyStepsWithRankAndShares() throws Exception {
        // A second watch gives the rank something to compare: on 12-16 PID's 5200 steps are behind
        // 9000, so it ranks 2; on 12-15 its 4100 beats 900, so it ranks 1.
        CssServer.addWatch("c7000009", "ak9", "13900000099");
        CssServer.reportSteps(PID, "2026-12-15", 4100);
        CssServer.reportSteps(PID, "2026-12-16", 5200);
        CssServer.reportSteps("c7000009", "2026-12-15", 900);
        CssServer.reportSteps("c7000009", "2026-12-16", 9000);
        PedometerActivity a = fromMenu(R.id.menu_3, PedometerActivity.class);
        until(() -> info(a).equals("小明\n最新步数：5200 步    排名：第 2 名"));
        assertEquals("2026-12-16    5200 步    第 2 名|2026-12-15    4100 步    第 1 名|", rows(a));
        // The latest step count is also stored in preferences for PID, at index 0.
        assertEquals("5200", SPUtils.getPedometerInfos(app, PID)[0]);
        CssServer.stop(); // server down: what the table holds
        // The server is down, yet this second screen shows the same rows, so they come from the
        // local table filled by the first load.
        PedometerActivity b = Robolectric.buildActivity(PedometerActivity.class, started).setup().get();
        assertEquals("2026-12-16    5200 步    第 2 名|2026-12-15    4100 步    第 1 名|", rows(b));
        a.findViewById(R.id.shell_tb_right).performClick();
        LinearLayout sheet = (LinearLayout) shadowOf(app).getLatestPopupWindow().getContentView();
        // The third child of the share sheet is clicked; the completion toast appears
        // asynchronously, hence until.
        sheet.getChildAt(2).performClick();
        until(() -> a.getString(R.string.share_completed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void membersShowTheBinderAndFollowers() throws Exception {
        MemberActivity a = fromMenu(R.id.menu_5, MemberActivity.class);
        until(() -> info(a).equals("共 2 位成员"));
        String rows = rows(a);
        assertTrue(rows, rows.contains("爸爸（管理员）\n" + ME + "|"));
        assertTrue(rows, rows.contains("妈妈（关注者）\n13800000002|"));
    }

    @Test
    public void contactsShowTheNumbersAndRefreshTheDrawer() throws Exception {
        ContactsActivity a = fromMenu(R.id.menu_6, ContactsActivity.class);
        until(() -> info(a).equals("共 2 位成员"));
        String rows = rows(a);
        assertTrue(rows, rows.contains("爸爸    " + ME + "|") && rows.contains("妈妈    13800000002|"));
        ListView lv = (ListView) a.findViewById(R.id.sb_lv);
        // Row order is not fixed, so the index of the row holding the mother's number is taken
        // from where the rows string begins.
        int mum = rows.startsWith("妈妈") ? 0 : 1;
        lv.performItemClick(lv.getChildAt(mum), mum, mum);
        // Tapping a contact dials that number through a tel: URI.
        assertEquals("tel:13800000002", shadowOf(a).getNextStartedActivity().getDataString());
        // Result code 20 is what main reacts to next.
        assertEquals(20, shadowOf(a).getResultCode());
        // The kid's name is changed in the shared device map before result 20 reaches main, so the
        // check below proves that main re-reads the map on that result.
        DevListUtil.getInstance().deviceMap.get(PID).setNameOfKid("小红");
        shadowOf(main).receiveResult(started, 20, null);
        assertEquals("小红", ((TextView) main.findViewById(R.id.tv_baby_name)).getText().toString());
    }
}
