package linktop.bw.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.zendatro.push.LinkTopPushService;
import com.zendatro.push.LkServiceConnection;

import org.junit.Test;

import support.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 56: the app starts and binds the push service; the state saved through its connection reaches the service. */
public class PushServiceTest extends AppTest {
    @Test
    public void pushServiceStartsBindsAndKeepsState() throws Exception {
        assertEquals(LinkTopPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        LkServiceConnection conn = LkServiceConnection.initServiceConnection();
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(conn));
        shadowOf(Looper.getMainLooper()).idle();
        conn.saveState("online");
        final IBinder[] b = new IBinder[1];
        app.bindService(new Intent(app, LinkTopPushService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName n, IBinder s) { b[0] = s; }
            public void onServiceDisconnected(ComponentName n) { }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("online", ((LinkTopPushService.Lkbinder) b[0]).getService().str_state);
        // the notice that keeps it in the foreground has the small icon the system asks of every notification
        assertNotNull(shadowOf(((LinkTopPushService.Lkbinder) b[0]).getService()).getLastForegroundNotification().getSmallIcon());
    }
}
