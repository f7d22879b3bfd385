/*
 * A checkbox preference that starts or stops LinePrintService as it is toggled, using itself as
 * the change listener. Checking it starts the service only when the web interface package is
 * installed. Otherwise it shows an alert and rejects the change, so the box stays unchecked.
 * Unchecking it stops the service.
 */
package com.elrono.print.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;

public class WebEnabledCheckBoxPreference extends CheckBoxPreference implements Preference.OnPreferenceChangeListener 
{
	Context m_Context;

	public WebEnabledCheckBoxPreference(Context ctx, AttributeSet ats)
	{
		super(ctx, ats);
		m_Context = ctx;
		// Registering itself is what makes every toggle reach onPreferenceChange.
		setOnPreferenceChangeListener(this);
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference,
			Object newValue) {
		// The new value is parsed from its text, so anything other than "true" (in any letter
		// case) counts as unchecked.
		final boolean checked = Boolean.valueOf(newValue.toString());
		if (checked)
		{
			Logger.d(LinePrintService.LOG_TAG, "WebEnabledCheckBoxPreference.onPreferenceChange true");
		    /*
    		 * Start the Print Service
    		 */
			PackageManager packageManager = m_Context.getPackageManager();
			try {
				// This lookup only tests that the package exists; NameNotFoundException sends
				// control to the alert.
				packageManager.getPackageInfo("com.elrono.webinterface", PackageManager.GET_SERVICES);
				m_Context.startService(new Intent(m_Context, LinePrintService.class));
			} catch (PackageManager.NameNotFoundException e) {
	            final AlertDialog alertDialog = new AlertDialog.Builder(m_Context).create();
	            alertDialog.setTitle(getAlertTitleWebAccess());
	            alertDialog.setMessage(getAlertMsgWebServiceNotInstalled());
	            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", 
	            		new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            return;
	                        } 
	                }); 
	            alertDialog.show();
	            // Returning false leaves the stored value unchanged, so the checkbox stays
	            // cleared.
	            return false;		
			}
		}
		else
		{
			Logger.d(LinePrintService.LOG_TAG, "WebEnabledCheckBoxPreference.onPreferenceChange false");
	        // stopService on a service that is not running just returns false.
	        m_Context.stopService(new Intent(m_Context, LinePrintService.class));
		}
		return true;
	}
	
    /*
     * Private section. Caches
     */

    private String m_AlertTitleWebAccess = null;
    private String m_AlertMsgWebServiceNotInstalled = null;

    private String getAlertTitleWebAccess()
    {
        // Each string is loaded on first use and cached for the life of this preference.
        if (m_AlertTitleWebAccess == null) m_AlertTitleWebAccess = m_Context.getResources().getString(R.string.alert_web_access_title);
        return m_AlertTitleWebAccess;
    }

    private String getAlertMsgWebServiceNotInstalled()
    {
        if (m_AlertMsgWebServiceNotInstalled == null) m_AlertMsgWebServiceNotInstalled = m_Context.getResources().getString(R.string.alert_web_service_not_installed);
        return m_AlertMsgWebServiceNotInstalled;
    }

}
