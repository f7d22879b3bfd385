/*
 * On boot completion, starts LinePrintService when three things hold: Pal reports the
 * web-interface package present, Pal reports its settings absent, and the shared preference
 * pref_print_web_access is true. Any other broadcast only produces a log line.
 */
package com.elrono.print.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {
    
    private static final String LAUNCHER_ACTIVITY =
            "com.elrono.print.service.SettingsLauncher";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("LinePrintService", "BootReceiver.onReceive");        
        
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) 
        {
            Logger.d("LinePrintService", "BootReceiver.onReceive ACTION_BOOT_COMPLETED");
                        
            if ( Pal.hasWebInterfacePackage(context) &&
                 !Pal.hasWebInterfaceSettings(context) )
            {
               // The preference defaults to false, so nothing starts at boot until it has been
               // set.
               boolean bWebAccess = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_print_web_access", false);
               
               if ( bWebAccess )
               {
                   context.startService(new Intent(context, LinePrintService.class));
               } 
            }            
        }
    }
    
    /**
     * Turns the named component off without killing the app process.
     */
    private void disableComponent(Context context, String name) {
        ComponentName componentName = new ComponentName(context, name);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
