/*
 * Drives SettingsActivity as the launcher reaches it and checks the web access checkbox
 * preference. The tests cover the checkbox's title and summary, the up button on devices with the
 * vendor system feature, and what clicking does with and without the web interface package. launch
 * resolves the launcher intent through the package manager, and the targetActivity assertion
 * requires that entry to be an activity-alias of SettingsActivity.
 */
package com.elrono.print.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Resolves the launcher entry as a launcher does and opens the activity it names. */
    private SettingsActivity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo entry = app.getPackageManager().resolveActivity(main, 0);
        assertEquals(SettingsActivity.class.getName(), entry.activityInfo.targetActivity);
        // The component is the alias name from the resolved entry, so the activity receives the
        // same intent a launcher would send.
        main.setComponent(new ComponentName(app, entry.activityInfo.name));
        return Robolectric.buildActivity(SettingsActivity.class, main).setup().get();
    }

    private WebEnabledCheckBoxPreference webAccess(SettingsActivity activity) {
        return (WebEnabledCheckBoxPreference) activity.findPreference("pref_print_web_access");
    }

    private void click(SettingsActivity activity) {
        ListView list = activity.getListView();
        // Clicks row 0 of the preference list, which these tests take to be the web access
        // preference.
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    @Test
    public void launcherOpensWebAccessSetting() {
        WebEnabledCheckBoxPreference webAccess = webAccess(launch());
        assertEquals("Web access", webAccess.getTitle().toString());
        assertEquals(app.getString(R.string.print_settings_web_access_desc), webAccess.getSummary().toString());
        // Unchecked at first, since nothing has been stored under pref_print_web_access in this
        // test.
        assertFalse(webAccess.isChecked());
    }

    @Test
    public void upGoesToDeviceSettingsOnVendorDevice() {
        shadowOf(app.getPackageManager()).setSystemFeature("com.elrono.android", true);
        SettingsActivity activity = launch();
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Home returns true and starts the system Settings activity with FLAG_ACTIVITY_CLEAR_TOP
        // as its only flag, then finishes this activity.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.Settings"), started.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkingWebAccessStartsServiceWhenWebInterfaceIsInstalled() {
        PackageInfo webInterface = new PackageInfo();
        webInterface.packageName = "com.elrono.webinterface";
        shadowOf(app.getPackageManager()).installPackage(webInterface);
        SettingsActivity activity = launch();

        // With the package installed, one click checks the box, stores true under
        // pref_print_web_access and starts LinePrintService. A second click unchecks it and stops
        // the service.
        click(activity);
        assertTrue(webAccess(activity).isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_print_web_access", false));
        assertEquals(LinePrintService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        click(activity);
        assertFalse(webAccess(activity).isChecked());
        assertEquals(LinePrintService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void checkingWebAccessWithoutWebInterfaceShowsAlert() {
        SettingsActivity activity = launch();
        // Without the package, the click opens an alert instead. The box stays unchecked and no
        // service is started.
        click(activity);

        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.alert_web_access_title), alert.getTitle().toString());
        assertEquals(app.getString(R.string.alert_web_service_not_installed), alert.getMessage().toString());
        assertFalse(webAccess(activity).isChecked());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
