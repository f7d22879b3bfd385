/*
 * Hosts a bound Android service that passes JSON-RPC request strings to a native library and
 * returns the JSON reply, and also offers the same native entry point to a separate web interface
 * registry service. Binder clients reach it through s_LinePrintBinder, which checks storage
 * permissions on API 23 and later before calling nativeExecute. Web requests arrive through
 * s_WebServer once onStartCommand has bound the registry and onServiceConnected has registered it
 * under "print". All state is static: onCreate publishes the instance in s_PrintService for the
 * permission checks, and onDestroy unregisters and unbinds only if onStartCommand ran.
 * fireLinePrintEvent sends events to each binder listener and then to the web event server.
 */
package com.elrono.print.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.elrono.webinterface.IJsonRpcClient;
import com.elrono.webinterface.IJsonRpcRegistry;
import com.elrono.webinterface.IJsonRpcServer;

public class LinePrintService extends Service {

    static {
    	// Runs once when the class loads, before any native method can be called; a library that
    	// fails to load stops the class from initializing, while a library that loads but lacks
    	// nativeExecute is what the UnsatisfiedLinkError handlers below catch.
    	System.loadLibrary("gnustl_shared");
    	System.loadLibrary("cpcl_print");
        System.loadLibrary("LinePrintJni");
    }

    static final String LOG_TAG = "LinePrintService";

    /**
     * Set by onStartCommand after bindService and cleared by onDestroy, so the registry is
     * unregistered and unbound only when a bind was requested.
     */
    static boolean s_fUnbindWebService = false;
    static IJsonRpcRegistry s_registry = null;
    /**
     * The live instance, set in onCreate and cleared in onDestroy; the static binder needs it to
     * call checkSelfPermission.
     */
    static LinePrintService s_PrintService = null;
    
    // (java)native error code
	public static final int ERROR_INVALID_FUNCTION = 0x00000001;	// (1) Incorrect function
	/**
	 * Each code fits in the low 16 bits; formatError combines it with a facility to build the code
	 * sent in JSON-RPC error replies.
	 */
	public static final int ERROR_CANTREAD = 0x000003f4;			// (1012)
	public static final int ERROR_CANTWRITE = 0x000003f5;			// (1013)
    public static final int ERROR_BLUETOOTH_NOT_SUPPORTED = 57;
    public static final int ERROR_BLUETOOTH_SOCKET_CONNECT = 10061;
    public static final int ERROR_BLUETOOTH_CREATE_SOCKET = 10013;
    public static final int ERROR_BLUETOOTH_INVALID_MAC_ADDR = 1214;
    public static final int ERROR_UNEXP_NET_ERR = 59; // unexpected network error

	// Android 6.0 (API 23) or later, requires app to have permission to use resources
	// facilities
	public static final int ANDROID_C_LIB_FACILITY = 0x0902;
	public static final int LINEPRINT_SERVICE_FACILITY = 0x0903;
	static final String MSG_READ_PERMISSION_CMD_ATTRIB_FILE =
			"READ_EXTERNAL_STORAGE permission is required to read the commands and attributes file. Please grant Storage permission to Print Service.";
	static final String MSG_READ_PERMISSION_GRAPHIC_FILE =
			"READ_EXTERNAL_STORAGE permission is required to read the graphic file. Please grant Storage permission to Print Service.";
	static final String MSG_WRITE_PERMISSION_FILE_ECHO =
			"WRITE_EXTERNAL_STORAGE permission is required to echo printer commands or data to a file. Please grant Storage permission to Print Service.";
 
    /**
     * Listeners added through the binder; RemoteCallbackList drops entries whose process dies, and
     * fireLinePrintEvent walks it.
     */
    private static RemoteCallbackList<ILinePrintListener> s_LinePrintListeners = new RemoteCallbackList<ILinePrintListener>();
    
	private static ILinePrintService.Stub s_LinePrintBinder = new ILinePrintService.Stub() {
		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public String execute(String aInputStr) {
			String sResponse = null;
	        Logger.d("LinePrintService", "execute aInputStr=" + aInputStr);
			
			// raise a background thread's priority to default
			boolean adjust_priority = false;
			// On Android a larger number means a less urgent thread, so a value above
			// THREAD_PRIORITY_DEFAULT (0) marks a background thread; for example 10 is raised to 0
			// for this call and set back to 10 before returning.
			int original_priority = Process.getThreadPriority(Process.myTid());
			if (original_priority > Process.THREAD_PRIORITY_DEFAULT) {
				Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
				adjust_priority = true;
			}
			
			// Android 6.0 (API 23) or later requires
            // app to have permission to use resources
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Bit flags from the request name the storage files the call will touch; each
				// missing permission writes an error reply, and when several are missing the later
				// check replaces the earlier message, so write beats graphic, which beats command
				// file.
				int reqPermissions = JsonRpcUtil.getRequiredPermissions(aInputStr);
				if (reqPermissions != 0) {
					// commands and attributes file is read
					if ((reqPermissions & JsonRpcUtil.REQUIRE_READ_PERMISSION_CMD_ATTRIB_FILE) != 0) {
						if (s_PrintService.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			    			int errCode = formatError(ERROR_CANTREAD, LINEPRINT_SERVICE_FACILITY);
			    			// The request's method id is copied into the error so the caller can
			    			// match it to its call.
			    			sResponse = JsonRpcUtil.formatJsonRpcErrorResponse(errCode, MSG_READ_PERMISSION_CMD_ATTRIB_FILE, JsonRpcUtil.getMethodID(aInputStr));
						}
					}
					
					// graphic file is read
					if ((reqPermissions & JsonRpcUtil.REQUIRE_READ_PERMISSION_GRAPHIC_FILE) != 0) {
						if (s_PrintService.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			    			int errCode = formatError(ERROR_CANTREAD, LINEPRINT_SERVICE_FACILITY);
			    			sResponse = JsonRpcUtil.formatJsonRpcErrorResponse(errCode, MSG_READ_PERMISSION_GRAPHIC_FILE, JsonRpcUtil.getMethodID(aInputStr));
						}
					}

					// printer commands or data are echoed to a file
					if ((reqPermissions & JsonRpcUtil.REQUIRE_WRITE_PERMISSION_FILE_ECHO) != 0) {
						if (s_PrintService.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			    			int errCode = formatError(ERROR_CANTWRITE, LINEPRINT_SERVICE_FACILITY);
			    			sResponse = JsonRpcUtil.formatJsonRpcErrorResponse(errCode, MSG_WRITE_PERMISSION_FILE_ECHO, JsonRpcUtil.getMethodID(aInputStr));
						}
					}
				}
			}
			
			// Any permission error skips the native call; otherwise nativeExecute builds the
			// reply, and a missing JNI symbol becomes a JSON-RPC error instead of an exception on
			// the binder thread.
			if (sResponse == null) {
				try {
					sResponse = nativeExecute(aInputStr);
				}
				catch (UnsatisfiedLinkError err) {
	    			int errCode = LinePrintService.formatError(ERROR_INVALID_FUNCTION, LinePrintService.LINEPRINT_SERVICE_FACILITY);
					sResponse = JsonRpcUtil.formatJsonRpcErrorResponse(errCode,"nativeExecute method not found", JsonRpcUtil.getMethodID(aInputStr));
				}
			}
			
			if (adjust_priority) {
				Process.setThreadPriority(original_priority);
			}

			return sResponse;
		}

		@Override
		public void addLinePrintListener(ILinePrintListener aListener) {
			s_LinePrintListeners.register(aListener);
		}

		@Override
		public void removeLinePrintListener(ILinePrintListener aListener) {
			s_LinePrintListeners.unregister(aListener);
		}
	 };
	 
	 static IJsonRpcServer s_WebEventServer = null;
	 /**
	  * Connection to the registry bound in onStartCommand; on connect it registers s_WebServer
	  * under "print" and keeps the returned server for pushing events, and on disconnect it drops
	  * that server so fireLinePrintEvent stops sending to it.
	  */
	 private static ServiceConnection s_WebConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	s_WebEventServer = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	Logger.d(LOG_TAG, "JsonRpcRegistryService connected");
            s_registry = IJsonRpcRegistry.Stub.asInterface(service);
            try {
            	// If this throws, s_WebEventServer stays null and events reach only the binder
            	// listeners.
            	s_WebEventServer = s_registry.registerService("print", s_WebServer);
            } catch (RemoteException e) {
            	Logger.d(LOG_TAG, "registerService exception, " + e.getMessage());
            }
        }
     };

	 /**
	  * Handles requests forwarded by the registry; unlike execute it makes no permission check and
	  * no priority change, and a null or empty native reply sends nothing back to the client.
	  */
	 static IJsonRpcServer s_WebServer = new IJsonRpcServer.Stub() {
		@Override
		public void sendRequest(String request, IJsonRpcClient client) throws RemoteException {
			Logger.d(LOG_TAG, "IJsonRpcServer.sendRequest " + request);
			try {
				String sResponse = nativeExecute(request);
				if (sResponse != null && sResponse.length() > 0) {
					client.sendResponse(sResponse);
				}
			}
			catch (UnsatisfiedLinkError err) {
    			int errCode = LinePrintService.formatError(ERROR_INVALID_FUNCTION, LinePrintService.LINEPRINT_SERVICE_FACILITY);
				client.sendResponse(JsonRpcUtil.formatJsonRpcErrorResponse(errCode,"nativeExecute method not found", JsonRpcUtil.getMethodID(request)));
			}
		}
	 };

	@Override
	public IBinder onBind(Intent intent) {
		Logger.d(LOG_TAG, "onBind()");
		// Every client gets the same static binder, so all bound clients share one listener list.
		return s_LinePrintBinder;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
        Logger.d(LOG_TAG, "onCreate()"); 
        s_PrintService = this;
        // onCreate runs before onBind, so native setup is done before a bound client can reach
        // nativeExecute.
        nativeInitialize(false);
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
        Logger.d(LOG_TAG, "onDestroy()"); 
        // unbindService throws IllegalArgumentException for a connection that was never bound,
        // hence the flag check.
        if (s_fUnbindWebService) {
	        try {
	        	s_registry.unregisterService("print", s_WebServer);
		    } catch (RemoteException e) {
		    }  
	        unbindService(s_WebConnection);
	        s_fUnbindWebService = false;
        }
		// Cleared even when no bind happened, so a fireLinePrintEvent after destruction skips the
		// web server.
		s_WebEventServer = null;
		s_PrintService = null;
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Logger.d(LOG_TAG, "onStartCommand startId=" + startId); 
		Intent i = new Intent("com.elrono.webinterface.JsonRpcRegistryService");
		i.setComponent(new ComponentName("com.elrono.webinterface", "com.elrono.webinterface.JsonRpcRegistryService"));
		// Binds by explicit component in the web interface package; BIND_AUTO_CREATE starts the
		// registry if needed, and registration happens later in
		// s_WebConnection.onServiceConnected.
		bindService(i, s_WebConnection, Context.BIND_AUTO_CREATE);
		s_fUnbindWebService = true;
		// START_STICKY makes the system recreate the service after it is killed and call
		// onStartCommand again, which binds the registry again.
		return START_STICKY;
	}
	
	public static int formatError(int aErrorCode, int aFacility)
	{
		int iErr = 0;
		if (aErrorCode != 0)
		{
			// Sets bit 31, puts the facility in bits 16 to 30 and the code in the low 16 bits; for
			// example ERROR_CANTREAD 0x3F4 with facility 0x0903 gives 0x890303F4, a negative int.
			// A zero code returns 0 with no facility, and codes above 0xFFFF would overlap the
			// facility bits.
			iErr = (1 << 31) | (aFacility << 16) | aErrorCode;
		}
		return iErr;
	}
	
    // Bluetooth methods
	
    public static int btConnect(int aHandle, String aMacAddress) {
    	// Each Bluetooth helper passes its handle straight to BluetoothManager and returns that
    	// call's status unchanged.
    	return BluetoothManager.connect(aHandle, aMacAddress);
    }

    public static int btDisconnect(int aHandle) {
    	return BluetoothManager.disconnect(aHandle);
    }
    
    public static int btSendData(int aHandle, byte[] aBuf) {
    	return BluetoothManager.sendData(aHandle, aBuf);
    }

    public static int flushRead(int aHandle)
    {
    	Logger.d(LOG_TAG, String.format("flushRead aHandle=%d", aHandle));
    	return BluetoothManager.flushRead(aHandle);
    }

    public static int prtRead(int aHandle, byte[] buffer, int bytesRequested, int dataReadyTimeoutms, int readIntervalTimeoutms, int maxSeg, byte[] endStr)
    {
        int ret = BluetoothManager.prtRead(aHandle, buffer, bytesRequested, dataReadyTimeoutms, readIntervalTimeoutms, maxSeg, endStr);
        
        Logger.d(LOG_TAG, String.format("returned from BluetoothManager.prtRead %d: %s", ret, new String(buffer)));

        return ret;
    }

    public static void fireLinePrintEvent(String aJsonEventMsg) {
    	// beginBroadcast takes a snapshot of the listeners and must be paired with
    	// finishBroadcast; the indices are walked from the last one down to 0.
    	int iListeners = s_LinePrintListeners.beginBroadcast();
    	while (iListeners > 0) {
			iListeners--;
 			try {
 				ILinePrintListener listener = s_LinePrintListeners.getBroadcastItem(iListeners);
				// A RemoteException from one listener, such as one whose process died, is logged
				// and the loop goes on with the rest.
				listener.handleEvent(aJsonEventMsg);
			} catch (RemoteException e) {
	        	Logger.d(LOG_TAG, "fireLinePrintEvent exception, " + e.getMessage());
			}	
    	}
		s_LinePrintListeners.finishBroadcast();
		
		try {
			if (s_WebEventServer != null) {
				Logger.d(LOG_TAG, "Sending web event: " + aJsonEventMsg);
				// The event goes out as a request with a null client, so no reply comes back.
				s_WebEventServer.sendRequest(aJsonEventMsg, null);
			}
        } catch (RemoteException e) {
        	Logger.d(LOG_TAG, "fireLinePrintEvent exception, " + e.getMessage());
        }
    }

    public static native void nativeInitialize(boolean test_already_initialized);
	public static native String nativeExecute(String pInputJson);
 }
