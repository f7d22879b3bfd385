/*
 * Checks the service's rules below the Binder API. These are the values formatError produces, the
 * permission bits JsonRpcUtil derives from a request string, and method id extraction. It also
 * covers MAC address checks and the stop conditions of BluetoothManager.prtRead on a Robolectric
 * socket.
 */
package com.elrono.print.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void formatErrorPacksSeverityFacilityAndCode() {
        assertEquals(0x890303F4, LinePrintService.formatError(LinePrintService.ERROR_CANTREAD, LinePrintService.LINEPRINT_SERVICE_FACILITY));
        // formatError of 0 stays 0, so a success result is the same whatever the facility.
        assertEquals(0, LinePrintService.formatError(0, LinePrintService.LINEPRINT_SERVICE_FACILITY));
    }

    @Test
    public void requiredPermissionsFollowTheMethod() {
        // If configFilePath holds a JSON object with members, no permission is needed. An empty
        // object or a file path needs bit 1, and a request without configFilePath needs none.
        assertEquals(0, JsonRpcUtil.getRequiredPermissions(Printers.request("lp.obtainPrintHandle", "{\"configFilePath\":\"{\\\"x\\\":1}\"}", 1)));
        assertEquals(1, JsonRpcUtil.getRequiredPermissions(Printers.request("lp.obtainPrintHandle", "{\"configFilePath\":\"{}\"}", 1)));
        assertEquals(1, JsonRpcUtil.getRequiredPermissions(Printers.request("lp.obtainPrintHandle", "{\"configFilePath\":\"/sdcard/a.cfg\"}", 1)));
        assertEquals(0, JsonRpcUtil.getRequiredPermissions(Printers.request("lp.obtainPrintHandle", "{}", 1)));
        assertEquals(2, JsonRpcUtil.getRequiredPermissions(Printers.request("lp.writeGraphic", "{}", 1)));
        // startFileEcho needs bit 4 even when the text is not JSON, so the method is matched in
        // the raw string. A method name mentioned inside the params does not replace the real
        // method, and a batch array yields 0.
        assertEquals(4, JsonRpcUtil.getRequiredPermissions("not json, but lp.startFileEcho"));
        assertEquals(0, JsonRpcUtil.getRequiredPermissions(Printers.request("lp.write", "{}", 1)));
        assertEquals(2, JsonRpcUtil.getRequiredPermissions(Printers.request("lp.writeGraphic", "{\"note\":\"after lp.obtainPrintHandle\"}", 1)));
        assertEquals(0, JsonRpcUtil.getRequiredPermissions("[" + Printers.request("lp.writeGraphic", "{}", 1) + "]"));
    }

    @Test
    public void methodIdIsMinusOneWhenUnknown() {
        // getMethodID returns the numeric id. A missing or null id, truncated JSON, a batch or
        // plain text each give -1.
        assertEquals(9, JsonRpcUtil.getMethodID(Printers.request("lp.write", "{}", 9)));
        assertEquals(-1, JsonRpcUtil.getMethodID("{\"method\":\"lp.write\"}"));
        assertEquals(-1, JsonRpcUtil.getMethodID("{\"method\":\"lp.write\",\"id\":null}"));
        assertEquals(-1, JsonRpcUtil.getMethodID("{\"method\":"));
        assertEquals(-1, JsonRpcUtil.getMethodID("[" + Printers.request("lp.write", "{}", 9) + "]"));
        assertEquals(-1, JsonRpcUtil.getMethodID("lp.write"));
    }

    @Test
    public void malformedMacAddressIsRefused() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A MAC address with only three octets is refused with ERROR_BLUETOOTH_INVALID_MAC_ADDR in
        // the C library facility.
        assertEquals(LinePrintService.formatError(LinePrintService.ERROR_BLUETOOTH_INVALID_MAC_ADDR, LinePrintService.ANDROID_C_LIB_FACILITY),
                BluetoothManager.connect(90, "00:11:22"));
    }

    @Test
    public void prtReadStopsAtTheCountOrTheTimeout() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(0, BluetoothManager.connect(91, "00:11:22:33:44:91"));
        ShadowBluetoothSocket printer = Printers.socketOf(91);

        byte[] buffer = new byte[10];
        printer.getInputStreamFeeder().write("0123456789AB".getBytes(StandardCharsets.UTF_8));
        // Twelve bytes are waiting and the count is 10, so the read stops at the count with
        // 0123456789 and leaves AB.
        assertEquals(10, BluetoothManager.prtRead(91, buffer, 10, 50, 50, 4, null));
        assertEquals("0123456789", new String(buffer, StandardCharsets.UTF_8));

        // The next read gets only the 2 leftover bytes. With nothing left, a read returns 0.
        assertEquals(2, BluetoothManager.prtRead(91, buffer, 10, 50, 50, 4, null));
        assertEquals(0, BluetoothManager.prtRead(91, buffer, 10, 20, 20, 0, null));

        // The end string must arrive in this read; an earlier reply left in the buffer doesn't count.
        byte[] crlf = "\r\n".getBytes(StandardCharsets.UTF_8);
        printer.getInputStreamFeeder().write("OK\r\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(4, BluetoothManager.prtRead(91, buffer, 10, 50, 50, 0, crlf));
        printer.getInputStreamFeeder().write("AB".getBytes(StandardCharsets.UTF_8));
        // After AB lands in buffer[0..1], bytes 2 and 3 still hold the CRLF from OK\r\n. The
        // result of 2 shows those old bytes were not taken as a match.
        assertEquals(2, BluetoothManager.prtRead(91, buffer, 10, 50, 50, 0, crlf));
        BluetoothManager.disconnect(91);
    }
}
