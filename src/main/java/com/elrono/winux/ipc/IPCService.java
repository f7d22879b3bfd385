/*
 * Bound service whose binder comes from native code. The static block loads the shared libraries
 * so that the native methods resolve before onBind calls GetNativeIPCService. For started requests
 * it returns START_STICKY, so the system recreates the service after killing it.
 */
package com.elrono.winux.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class IPCService extends Service
{
	static
	{
		// This runs once, when the class is initialized; if a library cannot load, an
		// UnsatisfiedLinkError leaves the class unusable.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("winuxu");
		Log.i("IPCService", "IPCService Shared Libs Loaded");
	}
	private static final String TAG = "IPCService";

	public IBinder onBind(Intent intent)
	{
		Log.d(TAG, "onBind");
		//Get IPCService binder from native code
		IBinder svrObj = GetNativeIPCService();
		Log.d(TAG, "onBind done");
		// If the native side returns null, clients cannot bind to this service.
		return svrObj;
	}

	public void onCreate()
	{
		Log.d(TAG, "onCreate");
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, "onStartCommand");
		Log.i(TAG, "Received start id " + startId + ": " + intent);
		return START_STICKY;
	}

	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");
	}

	//Native function
	private native IBinder GetNativeIPCService();
	public	 static native void StartIPCService();
	public	 static native void StopIPCService();
}
