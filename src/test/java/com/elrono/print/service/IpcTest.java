/*
 * Checks that GetClientIBinder binds the IPC runtime service and hands back that service's binder.
 * The test builds IPCService and ties the binder from its onBind to the bind intent in
 * Robolectric's shadow application. It then starts the client and idles the main looper so the
 * connection callback runs.
 */
package com.elrono.print.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.elrono.winux.ipc.GetClientIBinder;
import com.elrono.winux.ipc.IPCService;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IpcTest {
    @Test
    public void clientBindsTheIpcRuntimesBinder() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.elrono.winux.ipc.IPCService").setPackage(app.getPackageName());
        IBinder runtime = Robolectric.buildService(IPCService.class, bind).create().get().onBind(bind);
        assertNotNull(runtime);
        // Makes the shadow application answer a bindService for this intent with runtime, the
        // binder that assertSame compares against below.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, IPCService.class), runtime);

        AtomicInteger ran = new AtomicInteger();
        GetClientIBinder client = new GetClientIBinder();
        client.InitSvc(app, new Handler(Looper.getMainLooper()), ran::incrementAndGet);
        // The connection is delivered through the main looper, so the callback counted by ran only
        // runs once the looper is idled. A count of 1 shows it ran exactly once.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(runtime, client.GetIBinder());
        assertEquals(1, ran.get());

        client.doUnbindService();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
