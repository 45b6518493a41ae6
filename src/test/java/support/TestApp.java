package support;

import android.content.ComponentName;
import android.os.IBinder;

import com.zendatro.push.LinkTopPushService;

import org.robolectric.Robolectric;

import linktop.bw.activity.BearApplication;

import static org.robolectric.Shadows.shadowOf;

/** The app as Android runs it: Robolectric hands a bound service's binder to its connection only when told which. */
public class TestApp extends BearApplication {
    @Override
    public void onCreate() {
        IBinder binder = Robolectric.buildService(LinkTopPushService.class).create().get().onBind(null);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, LinkTopPushService.class), binder);
        super.onCreate();
    }
}
