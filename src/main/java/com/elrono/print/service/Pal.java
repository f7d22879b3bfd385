package com.elrono.print.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class Pal {
	
    /**
     * Platform dependent check to see whether this is an Elrono device or not.
     * 
     * @param aContext
     * 
     * @return true if this is an Elrono device, otherwise false.
     */
    public static boolean isElronoDevice(Context aContext) {
		// Tests a vendor system feature flag and does not look at the model or the manufacturer.
		return aContext.getPackageManager().hasSystemFeature("com.elrono.android");
	}
    
    /**
     * Platform dependent check to see whether <code>com.elrono.webinterface</code> package exists on the device or not.
     * 
     * @param aContext
     * 
     * @return true if the package exists, otherwise false.
     */
    public static boolean hasWebInterfacePackage(Context aContext) {
    	boolean fHasPackage = false;
		try {
		    // Only a missing package counts as absent. Any other exception propagates to the
		    // caller.
		    aContext.getPackageManager().getPackageInfo("com.elrono.webinterface", PackageManager.GET_SERVICES);
		    fHasPackage = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
        return fHasPackage;
    }

    /**
     * Platform dependent check to determine if <code>com.elrono.webinterface</code> package has a settings activity or not.
     * 
     * @param aContext
     * 
     * @return true if settings exists, otherwise false.
     */
    public static boolean hasWebInterfaceSettings(Context aContext) {
		Intent intent = new Intent("com.elrono.webinterface.intent.action.SETTINGS");
		// Flags 0 means every activity that matches the action. An empty list means there is no
		// settings screen.
		List<ResolveInfo> listDetails = aContext.getPackageManager().queryIntentActivities(intent, 0);
		return listDetails.size() > 0;
    }
}
