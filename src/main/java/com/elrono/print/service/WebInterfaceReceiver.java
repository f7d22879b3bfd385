/*
 * Starts or stops LinePrintService when it receives the web interface's start-subsystem or
 * stop-subsystem broadcast, and ignores any other action. A start triggers onStartCommand, which
 * binds to the web registry and registers with it.
 */
package com.elrono.print.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WebInterfaceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.elrono.webinterface.intent.action.START_SUBSYSTEM".equals(intent.getAction())) {
			Logger.d(LinePrintService.LOG_TAG, "WebInterfaceReceiver.onReceive com.elrono.webinterface.intent.action.START_SUBSYSTEM");
            context.startService(new Intent(context, LinePrintService.class));
        } else if ("com.elrono.webinterface.intent.action.STOP_SUBSYSTEM".equals(intent.getAction())) {
        	Logger.d(LinePrintService.LOG_TAG, "WebInterfaceReceiver.onReceive com.elrono.webinterface.intent.action.STOP_SUBSYSTEM");
        	context.stopService(new Intent(context, LinePrintService.class));
        }
	}
}
