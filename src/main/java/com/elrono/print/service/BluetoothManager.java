/*
 * Keeps connected Bluetooth devices in a static table keyed by caller-chosen integer handles, and
 * routes disconnect, write, flush and read calls to the device registered under a handle. Only a
 * connect returning 0 registers a device. Every other call returns 0 and just logs when no device
 * is registered for the handle.
 */
package com.elrono.print.service;

import java.util.Hashtable;

public class BluetoothManager {
    
    /**
     * Maps a handle to an open device; entries are added only by a successful connect and leave
     * only through disconnect or replacement.
     */
    private static Hashtable<Integer, BluetoothRemoteDevice> s_BtDevices = new Hashtable<Integer, BluetoothRemoteDevice>();
      
    public static int connect(int aHandle, String aMacAddress)
    {
        // A fresh device object is built on each call, so a reconnect on a handle never reuses the
        // old socket.
        BluetoothRemoteDevice btDevice = new BluetoothRemoteDevice(aMacAddress);

        int iRetCode = btDevice.connect();
        // A failed connect stores nothing, so later calls with this handle find no device, or an
        // older one kept under the same handle. A successful one disconnects the device it replaces.
        if(iRetCode == 0)
        {
            Logger.d("LinePrintService", "Bluetooth device successfully connected");
            BluetoothRemoteDevice oldDevice = s_BtDevices.put(aHandle, btDevice);
            if (oldDevice != null)
                oldDevice.disconnect();
        }

        return iRetCode;
    }
    
    public static int disconnect(int aHandle)
    {
        BluetoothRemoteDevice btDevice = s_BtDevices.remove(aHandle );
        if (btDevice != null)
            btDevice.disconnect();
        
        // Returns 0 whether or not the handle was known.
        return 0;
    }
    
    public static int sendData(int aHandle, byte[] aBuf)
    {        
        int iNumOfBytesWritten = 0;
        BluetoothRemoteDevice btDevice = s_BtDevices.get(aHandle);        
        if(btDevice != null)
        {
            iNumOfBytesWritten = btDevice.write(aBuf);
            Logger.d("LinePrintService", "sendData btDevice.write returns " + iNumOfBytesWritten);
        }
        else
            Logger.d("LinePrintService", "sendData Bluetooth device not found");
        
        
        // Zero stands for no device, an empty buffer or a failed write alike, and callers cannot
        // tell these apart.
        return iNumOfBytesWritten;
    }
    
    public static int flushRead(int aHandle)
    {
        int iNumOfBytesFlushed = 0;
        BluetoothRemoteDevice btDevice = s_BtDevices.get(aHandle);        
        if(btDevice != null)
        {
            iNumOfBytesFlushed = btDevice.flushRead();
            Logger.d("LinePrintService", "flushRead btDevice.write returns " + iNumOfBytesFlushed);
        }
        else
            Logger.d("LinePrintService", "flushRead Bluetooth device not found");
        
        
        return iNumOfBytesFlushed;
    }
    
    public static int prtRead(int aHandle, byte[] buffer, int bytesRequested, int dataReadyTimeoutms, int readIntervalTimeoutms, int maxSeg, byte[] endStr)
    {        
        int iNumOfBytesRead = 0;
        BluetoothRemoteDevice btDevice = s_BtDevices.get(aHandle);        
        if(btDevice != null)
        {       
            iNumOfBytesRead = btDevice.prtRead(buffer, bytesRequested, dataReadyTimeoutms, readIntervalTimeoutms, maxSeg, endStr);
            Logger.d("LinePrintService", "prtRead btDevice.read returns " + iNumOfBytesRead);
        }
        else
            Logger.d("LinePrintService", "prtRead Bluetooth device not found");
        
        
        // This is the byte count the device reports, or 0 when the handle is unknown.
        return iNumOfBytesRead;
    }
}
