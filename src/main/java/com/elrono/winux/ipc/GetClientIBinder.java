/*
 * Binds the app to its own IPCService and hands the resulting binder to native code. InitSvc acts
 * only while the shared static context is unset: it records the handler, queues a startup task and
 * starts binding. When the connection comes up, the binder is stored, passed to
 * SetNativeIPCService, and the queued tasks are posted to the handler. After that, AddPostInitOp
 * posts new tasks directly. On disconnect the binder is cleared on both the Java and native sides.
 */
package com.elrono.winux.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GetClientIBinder
{
	private static final String TAG = "GetClientIBinder";
	/**
	 * This is static, so it is shared by all instances; once it is set, InitSvc on any instance
	 * does nothing.
	 */
	public static Context sApplicationContext = null;
	private IBinder clientBinder = null;
	boolean mIsBound = false;
	private List<Runnable> m_initFunc = new ArrayList<Runnable>();
	private Handler m_destThread = null;
	
	/**
	 * ServiceConnection callbacks run on the main thread.
	 */
	private ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service) {
        	clientBinder = service;
        	Log.i(TAG, "ServiceConnection::onServiceConnected");
			SetNativeIPCService(service);
			if (m_destThread!=null && m_initFunc!=null)
			{
				// The list is never cleared, so a later reconnection posts the same tasks again.
				for(int i=0; i<m_initFunc.size(); i++)
				{
					m_destThread.post(m_initFunc.get(i));
				}
			}
        }

        public void onServiceDisconnected(ComponentName className)
        {
        	clientBinder = null;
        	Log.i(TAG, "ServiceConnection::onServiceDisconnected");
			ClearNativeIPCService();
        }
    };

	public void InitSvc(Context appCxt, Handler destThread, Runnable initFunc)
	{
		// Only the first successful call records destThread and initFunc; later calls drop their
		// arguments.
		if (GetClientIBinder.sApplicationContext == null)
		{
			m_destThread = destThread;
			AddPostInitOp(initFunc);
			GetClientIBinder.sApplicationContext = appCxt.getApplicationContext();
			doBindService();
		}
	}

	public void AddPostInitOp(Runnable initFunc)
	{
		if (clientBinder != null)
		{
			m_destThread.post(initFunc);
		}
		else
		{
			m_initFunc.add(initFunc);
		}
	}
	
	public void doBindService()
	{
		Log.i(TAG, "doBindService");
		if (!mIsBound)
		{
			// The action is restricted to this app's package. BIND_AUTO_CREATE creates the service
			// if needed, and BIND_ABOVE_CLIENT ranks the service above this app in importance.
			sApplicationContext.bindService(new Intent("com.elrono.winux.ipc.IPCService").setPackage(sApplicationContext.getPackageName()), mConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
			mIsBound = true;
		}
	}
	
	public IBinder GetIBinder()
	{
		Log.i(TAG, "GetIBinder");
		return clientBinder;
	}
	
	/**
	 * Unbinding does not trigger onServiceDisconnected, so clientBinder and the native side keep
	 * the old binder.
	 */
	public void doUnbindService()
	{
		Log.i(TAG, "doUnbindService");
		if (mIsBound)
		{
			GetClientIBinder.sApplicationContext.unbindService(mConnection);
			mIsBound = false;
		}
	}
	
	public boolean IsUIThread()
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public String GetSandboxDir()
	{
		// This needs sApplicationContext, which InitSvc sets.
		return GetClientIBinder.sApplicationContext.getFilesDir().getPath();
	}
	
	private native void SetNativeIPCService(IBinder svrObj);
	private native void ClearNativeIPCService();
}
