/*
 * Checks that a started LinePrintService does three things: registers with the web interface's
 * JsonRpcRegistryService under the name print, answers requests forwarded through that registry,
 * and reports print events to it. It also checks that the service unregisters when destroyed. The
 * shadow application ties the registry binder to the bind intent, so the service's bindService
 * reaches it.
 */
package com.elrono.print.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.JsonRpcRegistry;

@RunWith(RobolectricTestRunner.class)
public class WebRegistryTest {
    @Test
    public void servesWebRequestsWhileStarted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo webInterface = new PackageInfo();
        webInterface.packageName = "com.elrono.webinterface";
        shadowOf(app.getPackageManager()).installPackage(webInterface);
        ComponentName registryService = new ComponentName("com.elrono.webinterface", "com.elrono.webinterface.JsonRpcRegistryService");
        JsonRpcRegistry registry = new JsonRpcRegistry();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.elrono.webinterface.JsonRpcRegistryService").setComponent(registryService), registryService, registry);

        // startCommand runs onStartCommand. Idling the main looper then delivers the bind
        // connection, after which the registry holds the print server.
        ServiceController<LinePrintService> service = Robolectric.buildService(LinePrintService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(registry.servers.containsKey("print"));

        JSONObject handle = new JSONObject(registry.forward("print", Printers.request("lp.obtainPrintHandle", "{}", 4)));
        // A response forwarded through the registry keeps the request's id, 4 here.
        assertEquals(4, handle.getInt("id"));
        int h = handle.getInt("result");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The connect response is not checked. Only the write event below shows that the link and
        // the write went through.
        registry.forward("print", Printers.request("lp.connect", "{\"handle\":" + h + ",\"macAddress\":\"00:11:22:33:44:66\"}", 5));
        registry.forward("print", Printers.request("lp.write", "{\"handle\":" + h + ",\"data\":\"WEB\"}", 6));
        // The first event the registry received names the handle written to.
        assertEquals(h, new JSONObject(registry.events.get(0)).getJSONObject("params").getInt("handle"));

        service.destroy();
        // Destroying the service removes its print entry from the registry.
        assertFalse(registry.servers.containsKey("print"));
    }
}
