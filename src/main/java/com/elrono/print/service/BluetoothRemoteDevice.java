/*
 * Wraps one RFCOMM connection to a remote Bluetooth device named by MAC address and exposes it as
 * byte streams. connect resolves the address, creates an insecure socket, connects it and takes
 * both streams, turning failures into LinePrintService error codes. write, flushRead and prtRead
 * then use those streams, and disconnect releases them. Before a successful connect the stream
 * fields are null, so write, flushRead and prtRead all return 0. Reads poll input availability in
 * 10 ms steps.
 */
package com.elrono.print.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public class BluetoothRemoteDevice
{
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothSocket mSocket = null;
    private OutputStream mOutStream = null;
    private InputStream mInStream = null;
    private String remoteBTDeviceAddress = null;

    public BluetoothRemoteDevice(String address)
    {
        // This is null on a device without a Bluetooth adapter, which connect reports as not
        // supported.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        remoteBTDeviceAddress = address;
    }

    public int connect()
    {
        int connectResult = 0;
        
        if (mBluetoothAdapter == null) 
        {
            connectResult = LinePrintService.formatError(LinePrintService.ERROR_BLUETOOTH_NOT_SUPPORTED, LinePrintService.ANDROID_C_LIB_FACILITY);
        }
        else
        {
            UUID UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            
            BluetoothDevice device = null; 
            try
            {
                // The address is upper-cased because getRemoteDevice rejects lower-case hex with
                // IllegalArgumentException, which is mapped here to an invalid-address error.
                device = mBluetoothAdapter.getRemoteDevice(remoteBTDeviceAddress.toUpperCase(Locale.getDefault()));
            } 
            catch (IllegalArgumentException e) 
            {
                Logger.d("LinePrintService", "BluetoothRemoteDevice.connect getRemoteDevice exception, " + e.getMessage());
                return LinePrintService.formatError(LinePrintService.ERROR_BLUETOOTH_INVALID_MAC_ADDR, LinePrintService.ANDROID_C_LIB_FACILITY);
            }
    
            // API levels above 15 use the public insecure socket-by-UUID call. Older ones reach
            // createInsecureRfcommSocket on channel 1 through reflection, and any failure there
            // becomes a create-socket error.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
                try 
                {
                    mSocket = device.createInsecureRfcommSocketToServiceRecord(UUID_INSECURE);
                } 
                catch (IOException e) 
                {
                    Logger.d("LinePrintService", "BluetoothRemoteDevice.createInsecureRfcommSocketToServiceRecord exception, " + e.getMessage());
                    return LinePrintService.formatError(LinePrintService.ERROR_BLUETOOTH_CREATE_SOCKET, LinePrintService.ANDROID_C_LIB_FACILITY);
                }
            }
            else
            {
                try 
                {
                    Method m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
                    mSocket = (BluetoothSocket) m.invoke(device, 1);
                } 
                catch (Exception e) 
                {
                    Logger.d("LinePrintService", "BluetoothRemoteDevice.createInsecureRfcommSocket exception, " + e.getMessage());
                    return LinePrintService.formatError(LinePrintService.ERROR_BLUETOOTH_CREATE_SOCKET, LinePrintService.ANDROID_C_LIB_FACILITY);
                }

            }
            
            // Discovery is cancelled first because an ongoing scan slows down an RFCOMM connect.
            mBluetoothAdapter.cancelDiscovery();
            try 
            {
                mSocket.connect();
            } 
            catch (IOException e) 
            {
                try 
                {
                    Logger.d("LinePrintService", "BluetoothRemoteDevice.connect socket connect exception, " + e.getMessage());
                    // The raw code is stored here and passed through formatError only at the end,
                    // after the stream step below.
                    connectResult = LinePrintService.ERROR_BLUETOOTH_SOCKET_CONNECT;
                    mSocket.close();
                } 
                catch (IOException e1) 
                {
                    Logger.d("LinePrintService", "BluetoothRemoteDevice.connect socket close exception, " + e1.getMessage());
                }
            }
            
            // Streams are fetched even after a failed connect. exStr records which fetch was
            // underway so the log names it. An exception here replaces any earlier code with
            // ERROR_UNEXP_NET_ERR.
            String exStr = null;
            try 
            {
                exStr = "BluetoothRemoteDevice.connect output stream exception, ";
                mOutStream = mSocket.getOutputStream();
            
                exStr = "BluetoothRemoteDevice.connect intput stream exception, ";
                mInStream = mSocket.getInputStream();
            } 
            catch (IOException e) 
            {
                Logger.d("LinePrintService", exStr + e.getMessage());
                connectResult = LinePrintService.ERROR_UNEXP_NET_ERR;
            }
            
            // Convert connectResult to the returned error code
            connectResult = LinePrintService.formatError(connectResult, LinePrintService.ANDROID_C_LIB_FACILITY);
        }
        
        return connectResult;
    }

    /**
     * Closes output (flushed first), then input, then socket, nulling each, so repeated calls do
     * nothing. The first IOException skips the remaining stream closes, but the socket, which
     * closes its streams, is closed even so.
     */
    public void disconnect()
    {
        try 
        {
            if (mOutStream != null)
            {
                mOutStream.flush();
                mOutStream.close();
                mOutStream = null;
            }
            
            if (mInStream != null)
            {
                mInStream.close();
                mInStream = null;
                Logger.d("LinePrintService", "BluetoothRemoteDevice.disconnect mInStream close.");
            }

            if (mSocket != null)
            {
                mSocket.close();
                mSocket = null;
            }
            
        } 
        catch (IOException e) 
        {
            Logger.d("LinePrintService", "BluetoothRemoteDevice.disconnect exception, " + e.getMessage());
            try 
            {
                if (mSocket != null)
                    mSocket.close();
            } 
            catch (IOException e1) 
            {
                Logger.d("LinePrintService", "BluetoothRemoteDevice.disconnect socket close exception, " + e1.getMessage());
            }
        }
    }

    public int write (byte data[])
    {
        int buffLen = 0;
        
        // When connected, a zero-length array returns 0 without touching the stream, and a null
        // array throws NullPointerException.
        if (mOutStream != null && data.length > 0)
        {
            try 
            {
                mOutStream.write(data);
                // The full length is reported because OutputStream.write either writes every byte
                // or throws; on IOException the result stays 0.
                buffLen = data.length;
            } 
            catch (IOException e) 
            {
                Logger.d("LinePrintService", "BluetoothRemoteDevice.write exception, " + e.getMessage());
            }
        }
        
        return buffLen;
    }

    public int flushRead()
    {
        Logger.d("LinePrintService", "BluetoothRemoteDevice.flushRead Entering, ");
        
        int ret = 0;

        if (mInStream != null ) 
        {
            try 
            {
                // With 0 ms, waitForInput checks once without sleeping, so only bytes already
                // buffered are discarded and counted. The loop stops when available() reaches 0 or
                // the stream ends.
                if(waitForInput(0))
                {
                    while(mInStream.available() > 0 && mInStream.read() != -1)
                    {
                        ret++;
                    }
                }
            } 
            catch (IOException e) 
            {
                Logger.d("LinePrintService", "BluetoothRemoteDevice.flushRead exception, " + e.getMessage());
            }
        }

        Logger.d("LinePrintService", "BluetoothRemoteDevice.flushRead Leaving, ");
        return ret;
    }
    
    /**
     * Polls available() at i = 0, 10, 20 and so on up to ms, sleeping 10 ms before every check but
     * the first. ms = 25 gives checks at 0, 10 and 20, about 20 ms of waiting. It returns true at
     * the first check that finds bytes. A negative ms makes no check, and any exception, including
     * a null stream, ends the wait; both give false.
     */
    private boolean waitForInput(int ms)
    {
        Logger.d("LinePrintService", "BluetoothRemoteDevice.waitForInput Entering, ");
        boolean ret = false;
        
        for (int i = 0; i <= ms; i += 10) 
        {
            try 
            {
                if (i > 0) 
                {
                    Thread.sleep(10);
                }
                
                if(mInStream.available() > 0)
                    ret = true;
                else
                    ret = false;

                if (ret)
                    break;

            } 
            catch (Exception e) 
            {
                Logger.d("LinePrintService", "BluetoothRemoteDevice.waitForInput exception, " + e.getMessage());
                break;
            }
        }

        Logger.d("LinePrintService", "BluetoothRemoteDevice.waitForInput Leaving, ");
        return ret;
    }

    /**
     * Returns the first index where littleString occurs in bigStr. It returns -1 when either is
     * null, or littleString is empty or longer than bigStr. For bigStr {1,2,3,2,3} and
     * littleString {2,3} it returns 1.
     */
    private int arrayContains(byte[] bigStr, byte[] littleString )
    {
        int ret = -1;
        int pos;
        int cmp;
        int flag;

        if (littleString != null && bigStr != null && littleString.length <= bigStr.length  && littleString.length > 0)
        {
            for (pos = 0; pos <= bigStr.length - littleString.length; pos++)
            {
                flag = 1;
                for (cmp = 0; cmp < littleString.length; cmp++)
                {
                    if (littleString[cmp] != bigStr[pos + cmp] )
                    {
                        flag = 0;
                        break;
                    }
                }

                if (flag == 1)
                {
                    ret = pos;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Reads into buffer from offset 0 in chunks of at most maxSeg bytes, where 0 means no limit
     * below bytesRequested. It waits dataReadyTimeoutms for the first chunk and
     * readIntervalTimeoutms for each later one. The result is everything read once bytesRequested
     * is reached or a wait runs out, or the prefix through the first endStr when that appears. A
     * bytesRequested of 0 or a null buffer returns 0.
     */
    int prtRead(byte[] buffer, int bytesRequested, int dataReadyTimeoutms, int readIntervalTimeoutms, int maxSeg, byte[] endStr)
    {
        Logger.d("LinePrintService", "BluetoothRemoteDevice.prtRead Entering, ");

        int segRead;
        int bytesRead;
        int delay;
        int endStrLoc;
        int readTo = 0;
        boolean notDoneReading = true;

        if (bytesRequested != 0 && buffer != null)
        {   
            if(maxSeg == 0)
            {
                maxSeg = bytesRequested;
            }
            
            if (maxSeg < bytesRequested)
                segRead = maxSeg;
            else
                segRead = bytesRequested;
            
            delay = dataReadyTimeoutms;
            do
            {
                try 
                {
                    if(waitForInput(delay))
                    {
                        // Shrinks the last chunk so reading never goes past bytesRequested: with
                        // 100 requested and 90 already read in chunks of 30, the next read asks
                        // for 10.
                        if (bytesRequested - readTo < segRead)
                        {
                            segRead = bytesRequested - readTo;
                        }
    
                        bytesRead = mInStream.read(buffer, readTo, segRead);
    
                        if (bytesRead > 0)
                        {
                            readTo += bytesRead;
                        }
    
                        // All bytes read so far are searched again after each chunk, so a marker
                        // split across two chunks is still found; a null or empty endStr never
                        // matches.
                        endStrLoc = arrayContains(Arrays.copyOf(buffer, readTo),endStr);
                        if (endStrLoc >= 0)
                        {
                            notDoneReading = false;
    
                            // Data ends right after the end string
                            readTo = endStrLoc + endStr.length;
                        }
                        else
                        {
                            if (readTo >= bytesRequested)
                            {
                                notDoneReading = false;
                            }
                        }
                        
                        // From the second chunk on, the inter-chunk timeout applies, and a gap
                        // longer than it ends the read with what has arrived.
                        delay = readIntervalTimeoutms;
                    }
                    else
                    {
                        notDoneReading = false;
                    }
                } 
                catch (Exception e) 
                {
                    Logger.d("LinePrintService", "BluetoothRemoteDevice.read exception, " + e.getMessage());
                    notDoneReading = false;
                    // Any exception, such as a closed stream or a buffer shorter than
                    // bytesRequested, throws away the partial data and returns 0.
                    readTo = 0;
                }
            } while(notDoneReading == true);

            Logger.d("LinePrintService", "BluetoothRemoteDevice.prtRead Leaving, ");
        }

        return readTo;
    }

}
