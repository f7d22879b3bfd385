/*
 * Test helpers that reach the Bluetooth socket BluetoothManager keeps for a handle, read what the
 * service wrote to it, and build JSON-RPC 2.0 request strings.
 */
package com.elrono.print.service;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.shadows.ShadowBluetoothSocket;

/** The printer's end of the Bluetooth links that BluetoothManager holds: Robolectric's sockets. */
final class Printers {
    static ShadowBluetoothSocket socketOf(int handle) throws ReflectiveOperationException {
        // Reads the private static s_BtDevices map by reflection. For a handle with no entry, the
        // device is null and the mSocket read below throws NullPointerException.
        Field devices = BluetoothManager.class.getDeclaredField("s_BtDevices");
        devices.setAccessible(true);
        Object device = ((Map<?, ?>) devices.get(null)).get(handle);
        Field socket = BluetoothRemoteDevice.class.getDeclaredField("mSocket");
        socket.setAccessible(true);
        return shadowOf((BluetoothSocket) socket.get(device));
    }

    static byte[] received(ShadowBluetoothSocket printer, int count) throws IOException {
        byte[] bytes = new byte[count];
        // readFully blocks until count bytes arrive and throws EOFException if the stream ends
        // first. A short write therefore stalls or fails the test.
        new DataInputStream(printer.getOutputStreamSink()).readFully(bytes);
        return bytes;
    }

    static String request(String method, String params, int id) {
        // params is inserted raw, so it must already be valid JSON. method is not escaped.
        return "{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\",\"params\":" + params + ",\"id\":" + id + "}";
    }
}
