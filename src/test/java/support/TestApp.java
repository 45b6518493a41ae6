/*
 * Resets the application under test so each test starts as a fresh process would. onCreate first
 * stops work an earlier test left behind (CmdWatchedFirst threads, the CmdTimer,
 * RealTimeTrackFragment's flag), then by reflection clears every static non-final field whose type
 * is its own class in each listed class. It rebuilds the utils.db managers at once against this
 * context, gives DevListUtil a new instance, blanks deviceId and simCode, and registers the push
 * service's binder for bindService. All of this runs before super.onCreate, so the application's
 * own startup sees the reset state and can bind.
 */
package support;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;

import com.zendatro.push.LinkTopPushService;

import org.robolectric.Robolectric;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import linktop.bw.activity.BearApplication;
import linktop.bw.fragment.RealTimeTrackFragment;
import utils.cmd.CmdWatchedFirst;
import utils.common.DevListUtil;
import utils.db.SQLiteDBHelper;
import utils.objects.CmdTimer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Android runs it, once per test: a fresh process (no thread, timer, database or singleton of an earlier test's
 * Application kept),
 * and the bound service's binder handed to its connection (Robolectric hands one only when told which).
 */
public class TestApp extends BearApplication {
    /**
     * Classes are named as strings for Class.forName; a renamed or missing class makes onCreate
     * throw a RuntimeException, failing every test.
     */
    private static final String[] SINGLETONS = {"com.zendatro.push.PushSdk", "com.zendatro.push.LkServiceConnection",
            "com.zxing.view.ModifySimCodeWindow", "linktop.bw.controller.PushULocCotroller", "utils.nets.HttpUtils",
            "utils.objects.CmdTimer", "utils.common.ShareUtil", "utils.common.EmotionUtils", "utils.cmd.CmdWatcherFirst",
            "utils.cmd.CmdWatcherFirstSms", "utils.cmd.CmdWatcherSecond", "utils.db.SQLiteDBHelper",
            "utils.db.DeviceDBManager", "utils.db.ProfileDBManager", "utils.db.BillInfoDBManager",
            "utils.db.StoreMonitorLog", "utils.db.TimeLineDBManager", "utils.db.GoodsInfoDBManager"};

    @Override
    public void onCreate() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof CmdWatchedFirst) {
                t.interrupt();
            }
        }
        // getInstanse runs before the static fields are cleared, so it cancels the timer the
        // earlier test created rather than a new one.
        CmdTimer.getInstanse().cancel();
        RealTimeTrackFragment.isStartCmd = false;
        SQLiteDBHelper.destoryInstance();
        try {
            for (String name : SINGLETONS) {
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    // Only fields typed as their own declaring class are cleared; static fields of
                    // other types in these classes keep their values.
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                            && f.getType() == f.getDeclaringClass()) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
            // made again at once for this app, so that work an earlier test left running can't take them first
            for (String name : SINGLETONS) {
                // Only the utils.db entries are rebuilt, each through a static
                // getInstance(Context) that must exist.
                if (name.startsWith("utils.db.")) {
                    Class.forName(name).getMethod("getInstance", Context.class).invoke(null, this);
                }
            }
            Field devList = DevListUtil.class.getDeclaredField("devListUtil");
            Constructor<DevListUtil> newDevList = DevListUtil.class.getDeclaredConstructor();
            devList.setAccessible(true);
            newDevList.setAccessible(true);
            // DevListUtil gets a new instance through its declared no-argument constructor instead
            // of a cleared field.
            devList.set(null, newDevList.newInstance());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        deviceId = "";
        simCode = "";
        // The service is created and bound once; its binder is handed to any bindService call that
        // names this component.
        IBinder binder = Robolectric.buildService(LinkTopPushService.class).create().get().onBind(null);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, LinkTopPushService.class), binder);
        super.onCreate();
    }
}
