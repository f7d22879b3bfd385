/*
 * Runs the print API end to end through ILinePrintService.execute. Before each test, a
 * LinePrintService is created under Robolectric, a print handle is obtained over JSON-RPC and that
 * handle is connected to a Bluetooth printer. The Printers helper reaches the printer's end of the
 * socket, so tests can read what was written and feed replies back. The tests cover writes and
 * listener events, storage requests gated by permissions, reads with an end string and flushRead,
 * and graphics sent as rows of bits. Every request uses id 7, so error replies can be matched on
 * it.
 */
package com.elrono.print.service;

import static com.elrono.print.service.Printers.received;
import static com.elrono.print.service.Printers.request;
import static com.elrono.print.service.Printers.socketOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class PrintApiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ILinePrintService api;
    private int handle;
    private ShadowBluetoothSocket printer;

    @Before
    public void connectPrinter() throws Exception {
        // The shadow adapter is switched on before lp.connect so the connection can be made to a
        // Robolectric socket.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LinePrintService service = Robolectric.buildService(LinePrintService.class).create().get();
        api = ILinePrintService.Stub.asInterface(service.onBind(new Intent(app, LinePrintService.class)));
        handle = call("lp.obtainPrintHandle", "{}").getInt("result");
        // A result of 0 is success, the same value formatError gives for code 0.
        assertEquals(0, call("lp.connect", "{\"handle\":" + handle + ",\"macAddress\":\"00:11:22:aa:bb:cc\"}").getInt("result"));
        printer = socketOf(handle);
    }

    private JSONObject call(String method, String params) throws Exception {
        // Wraps params in a JSON-RPC 2.0 request with id 7 and parses the response string. A
        // response that is not a JSON object fails the test with a JSONException.
        return new JSONObject(api.execute(request(method, params, 7)));
    }

    @Test
    public void writesToPrinterAndNotifiesListeners() throws Exception {
        List<String> events = new ArrayList<>();
        ILinePrintListener listener = new ILinePrintListener.Stub() {
            @Override
            public void handleEvent(String event) {
                events.add(event);
            }
        };
        api.addLinePrintListener(listener);
        // lp.write returns the number of bytes written, 5 for HELLO. The listener hears about it
        // within the call, since events already holds one entry when execute returns.
        assertEquals(5, call("lp.write", "{\"handle\":" + handle + ",\"data\":\"HELLO\"}").getInt("result"));
        // received blocks until exactly 5 bytes have reached the printer's side of the socket.
        assertEquals("HELLO", new String(received(printer, 5), StandardCharsets.UTF_8));
        assertEquals(1, events.size());
        // The event's params carry the handle that was written to and the byte count.
        JSONObject event = new JSONObject(events.get(0)).getJSONObject("params");
        assertEquals(handle, event.getInt("handle"));
        assertEquals(5, event.getInt("bytes"));

        // After removal the second write still goes out, but no event reaches this listener, so
        // the count stays at 1.
        api.removeLinePrintListener(listener);
        call("lp.write", "{\"handle\":" + handle + ",\"data\":\"AGAIN\"}");
        assertEquals(1, events.size());
    }

    @Test
    public void storageRequestsNeedTheirPermission() throws Exception {
        // Without READ_EXTERNAL_STORAGE, a config file path is refused with ERROR_CANTREAD in the
        // service facility, and the error reply keeps the request id 7.
        JSONObject denied = call("lp.obtainPrintHandle", "{\"configFilePath\":\"/sdcard/print.cfg\"}");
        assertEquals(LinePrintService.formatError(LinePrintService.ERROR_CANTREAD, LinePrintService.LINEPRINT_SERVICE_FACILITY),
                denied.getJSONObject("error").getInt("code"));
        assertEquals(7, denied.getInt("id"));
        // The echo target sits in the app's own cache directory, yet lp.startFileEcho is still
        // refused with ERROR_CANTWRITE. The refusal follows the method, not where the file is.
        String echo = "{\"handle\":" + handle + ",\"filePath\":\"" + new File(app.getCacheDir(), "echo.txt") + "\"}";
        assertEquals(LinePrintService.formatError(LinePrintService.ERROR_CANTWRITE, LinePrintService.LINEPRINT_SERVICE_FACILITY),
                call("lp.startFileEcho", echo).getJSONObject("error").getInt("code"));
        // Inside a one-element batch the request is still refused. The reply is a single error
        // object, not an array, and its id is null rather than 7.
        JSONObject batch = new JSONObject(api.execute("[" + request("lp.startFileEcho", echo, 7) + "]"));
        assertEquals(LinePrintService.formatError(LinePrintService.ERROR_CANTWRITE, LinePrintService.LINEPRINT_SERVICE_FACILITY),
                batch.getJSONObject("error").getInt("code"));
        assertTrue(batch.isNull("id"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Once the permission is granted, the same request succeeds and yields a positive handle.
        assertTrue(call("lp.obtainPrintHandle", "{\"configFilePath\":\"/sdcard/print.cfg\"}").getInt("result") > 0);
    }

    @Test
    public void readsWhatThePrinterSends() throws Exception {
        // Feeds bytes as if the printer had sent them. The read returns up to and including the
        // end string, 4 bytes. The trailing REST is not counted by the later flushRead, which
        // reports 3 bytes for XYZ alone.
        printer.getInputStreamFeeder().write("OK\r\nREST".getBytes(StandardCharsets.UTF_8));
        assertEquals("OK\r\n", call("lp.read", "{\"handle\":" + handle + ",\"bytes\":100,\"timeout\":100,\"endString\":\"\\r\\n\"}").getString("result"));

        printer.getInputStreamFeeder().write("XYZ".getBytes(StandardCharsets.UTF_8));
        // flushRead takes only what has arrived; it must not wait for more while the link is open.
        Future<JSONObject> flush = Executors.newSingleThreadExecutor().submit(() -> call("lp.flushRead", "{\"handle\":" + handle + "}"));
        assertEquals(3, flush.get(5, TimeUnit.SECONDS).getInt("result"));
        // After the flush nothing is left, so a 10-byte read with a 30 ms timeout returns an empty
        // string.
        assertEquals("", call("lp.read", "{\"handle\":" + handle + ",\"bytes\":10,\"timeout\":30}").getString("result"));
    }

    @Test
    public void printsGraphicsAsRowsOfBits() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // 4x2, left half black: each row is 1100.
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < 2; y++) {
            bitmap.setPixel(0, y, Color.BLACK);
            bitmap.setPixel(1, y, Color.BLACK);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = new File(app.getCacheDir(), "graphic.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            png.writeTo(out);
        }
        // Expected output: width 4 and height 2 as little-endian 32-bit ints, then one byte
        // holding both rows, 1100 and 1100, packed into 0xCC with black pixels as set bits.
        byte[] fullSize = {4, 0, 0, 0, 2, 0, 0, 0, (byte) 0xCC};

        call("lp.writeGraphic", "{\"handle\":" + handle + ",\"graphicFilePath\":\"" + file + "\"}");
        assertArrayEquals(fullSize, received(printer, 9));
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        call("lp.writeGraphic", "{\"handle\":" + handle + ",\"graphicBase64\":\"" + base64 + "\"}");
        assertArrayEquals(fullSize, received(printer, 9));
        // With width 2 the image scales to 2x1, keeping its aspect ratio. The left pixel stays
        // black and the right one white, so the single row is 10, padded to 0x80.
        call("lp.writeGraphic", "{\"handle\":" + handle + ",\"graphicBase64\":\"" + base64 + "\",\"width\":2}");
        assertArrayEquals(new byte[] {2, 0, 0, 0, 1, 0, 0, 0, (byte) 0x80}, received(printer, 9));

        // A graphic kept in memory can be fetched again, at any size.
        int kept = GraphicDecode.addGraphicBase64(base64.getBytes(StandardCharsets.US_ASCII));
        byte[] bits = new byte[9];
        // Widths 0, 2, 0 in turn, and each call returns 9: the 8-byte header plus one byte of
        // bits. The final width-0 call still yields the 4x2 result, so fetching a scaled copy
        // leaves the kept graphic unchanged.
        for (int width : new int[] {0, 2, 0}) {
            assertEquals(9, GraphicDecode.getBitsByGraphicID(kept, false, bits, width, 0, 0));
        }
        assertArrayEquals(fullSize, bits);

        assertTrue(call("lp.writeGraphic", "{\"handle\":" + handle + ",\"graphicBase64\":\"bm90IGFuIGltYWdl\"}").has("error"));
    }
}
