/*
 * Checks which broadcasts make the app start or stop LinePrintService, by reading the shadow
 * application's queues of started and stopped services after each broadcast. At boot, the start
 * depends on three things: the web access preference, whether the web interface package is
 * installed, and whether that package's settings action resolves. The subsystem start and stop
 * actions drive the service directly.
 */
package com.elrono.print.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    private Intent broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so it is idled before the queue is read.
        // getNextStartedService returns null when nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowApp.getNextStartedService();
    }

    @Test
    public void bootStartsServiceOnlyWhenWebAccessIsOn() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_print_web_access", true).commit();
        // The preference alone is not enough: with no web interface package installed, boot starts
        // nothing.
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));

        PackageInfo webInterface = new PackageInfo();
        webInterface.packageName = "com.elrono.webinterface";
        shadowOf(app.getPackageManager()).installPackage(webInterface);
        assertEquals(LinePrintService.class.getName(), broadcast(Intent.ACTION_BOOT_COMPLETED).getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_print_web_access", false).commit();
        // With the package installed but the preference off, boot again starts nothing.
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_print_web_access", true).commit();
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.elrono.webinterface";
        settings.activityInfo.name = "com.elrono.webinterface.Settings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.elrono.webinterface.intent.action.SETTINGS"), settings);
        // Once the package's settings action resolves to an activity, boot no longer starts the
        // service, even with the preference on and the package installed.
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void subsystemBroadcastsStartAndStopService() {
        assertEquals(LinePrintService.class.getName(),
                broadcast("com.elrono.webinterface.intent.action.START_SUBSYSTEM").getComponent().getClassName());
        broadcast("com.elrono.webinterface.intent.action.STOP_SUBSYSTEM");
        assertEquals(LinePrintService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }
}
