/*
 * Shows the print service preferences from the settings XML resource, and on devices that report
 * the Elrono system feature it turns the action bar into a route back to the device Settings app.
 * Choosing the Up/Home item opens that Settings activity and closes this screen; any other item
 * gets the default handling.
 */
package com.elrono.print.service;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

public class SettingsActivity extends PreferenceActivity
{
    private static final String SETTINGS_PACKAGE_NAME = "com.android.settings";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (Pal.isElronoDevice(this)) {
            updateActionBar();
        }

        /*
         * Inflate and add Print Service settings
         */
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Intent i = new Intent();
                i.setComponent(new ComponentName(SETTINGS_PACKAGE_NAME, SETTINGS_PACKAGE_NAME + ".Settings"));
                // CLEAR_TOP brings a Settings instance that is already running to the front and
                // removes the activities above it, rather than stacking another copy.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                // Finishing keeps this screen from being left on the back stack under Settings.
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Sets the actionBar icon to point to the Device Settings app
     * and allow to click on app icon to navigate to device settings
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void updateActionBar()
    {
        try {
            // A missing Settings package only skips the icon; Up navigation is still enabled
            // below.
            getActionBar().setIcon(getPackageManager().getApplicationIcon(SETTINGS_PACKAGE_NAME));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d(LinePrintService.LOG_TAG, "ActionBar.setIcon exception, " + e.getMessage());
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
