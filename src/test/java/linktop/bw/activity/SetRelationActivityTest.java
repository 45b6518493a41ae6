/*
 * Robolectric tests of SetRelationActivity that reuse MainActivityTest's account seeding and
 * helpers through a static import. They cover setting the relation from the watch settings, where
 * a custom name is checked before anything is sent, and the no-back mode, which refuses back until
 * a relation is chosen and then opens the main screen. A further test has relations set on other
 * phones load together with the watch list. Each result is checked both on CssServer and in
 * BearApplication's relation cache.
 */
package linktop.bw.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.example.kidproject.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import cssserver.CssServer;
import support.AppTest;

import static linktop.bw.activity.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: set my relation to the child from the watch settings. */
public class SetRelationActivityTest extends AppTest {
    @Before
    public void account() throws Exception {
        // The same seeding as MainActivityTest: signed in as ME, binder of PID, with the guide
        // already seen.
        MainActivityTest.account(app);
    }

    @Test
    public void setMyRelationFromTheWatchSettings() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        untilText(a.getWindow().getDecorView(), R.id.tv_baby_name, "Lily");
        a.findViewById(R.id.bottomMenu_B).performClick();
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        org.robolectric.android.controller.ActivityController<DevManageActivity> mc =
                Robolectric.buildActivity(DevManageActivity.class, i).setup();
        final DevManageActivity m = mc.get();
        m.findViewById(R.id.dev_layout_who).performClick();
        Intent r = nextStarted(m);
        assertEquals(SetRelationActivity.class.getName(), r.getComponent().getClassName());
        final SetRelationActivity s = Robolectric.buildActivity(SetRelationActivity.class, r).setup().get();

        // nothing chosen: OK asks for a name, and an empty or illegal one sends nothing
        s.findViewById(R.id.btn_other).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((TextView) d.findViewById(R.id.editText1)).setText("<*>");
        d.findViewById(R.id.btn_pos).performClick();
        assertEquals(s.getString(R.string.charIll), toast());
        ((TextView) d.findViewById(R.id.editText1)).setText("");
        // An empty name closes the dialog without sending, so the next OK opens a new dialog and
        // the server still has no relation.
        d.findViewById(R.id.btn_pos).performClick();
        assertFalse(s.isFinishing());
        s.findViewById(R.id.btn_other).performClick();   // still empty: the name dialog again
        assertNotSame(d, ShadowDialog.getLatestDialog());
        assertTrue(CssServer.relations(PID).isEmpty());
        ShadowDialog.getLatestDialog().dismiss();

        // With a preset chosen, OK saves it to the server and to the app's cache, shows the
        // success toast and finishes.
        s.findViewById(R.id.cb_mom).performClick();
        s.findViewById(R.id.btn_other).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return s.isFinishing();
            }
        });
        final String mom = s.getString(R.string.mom);
        assertEquals(mom, CssServer.relations(PID).get(ME));
        assertEquals(s.getString(R.string.set_relation_suc), toast());
        assertEquals(mom, BearApplication.getInstance().getRelation(PID, ME));
        // Pausing and resuming the settings screen, as when coming back from the relation screen,
        // reloads the relation label.
        mc.pause().resume();   // back from the relation screen
        assertEquals(mom, ((TextView) m.findViewById(R.id.dev_manage_who)).getText().toString());
    }

    @Test
    public void withNoBackTheRelationMustBeSetThenTheMainScreenOpens() throws Exception {
        // The current device is set first, because this path starts the relation screen directly
        // instead of through the main screen.
        BearApplication.getInstance().setCurrentDevice(PID);
        final SetRelationActivity s = Robolectric.buildActivity(SetRelationActivity.class,
                new Intent(app, SetRelationActivity.class).putExtra("devid", PID)
                        .putExtra("typeIntent", SetRelationActivity.TYPE_NO_BACK)).setup().get();
        // In the no-back mode, back is refused and the user is prompted to choose a relation;
        // choosing one opens MainActivity.
        assertFalse(s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(s.getString(R.string.set_up_relationship_please), toast());
        s.findViewById(R.id.cb_dad).performClick();
        s.findViewById(R.id.btn_other).performClick();
        Intent i = nextStarted(s);
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(s.getString(R.string.dad), CssServer.relations(PID).get(ME));
    }

    @Test
    public void relationsOfTheMembersLoadWithTheWatchList() throws Exception {
        // A second account follows PID, and both accounts' aliases are set on the server before
        // the app starts.
        CssServer.member(PID, "13800000009", false);
        // both set their relation on their own phones before
        CssServer.setAlias(PID, "13800000009", "Grandpa Li");
        CssServer.setAlias(PID, ME, "Uncle");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Loading the watch list fills the cache with both members' relations, and the settings
        // screen then shows ME's.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return "Grandpa Li".equals(BearApplication.getInstance().getRelation(PID, "13800000009"))
                        && "Uncle".equals(BearApplication.getInstance().getRelation(PID, ME));
            }
        });
        untilText(a.getWindow().getDecorView(), R.id.tv_baby_name, "Lily");
        a.findViewById(R.id.bottomMenu_B).performClick();
        DevManageActivity m = Robolectric.buildActivity(DevManageActivity.class, nextStarted(a)).setup().get();
        assertEquals("Uncle", ((TextView) m.findViewById(R.id.dev_manage_who)).getText().toString());
    }
}
