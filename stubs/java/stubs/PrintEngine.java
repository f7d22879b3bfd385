/*
 * Stand-in for the maker's native print engine (libcpcl_print), which can't be had. The JNI stand-in
 * libLinePrintJni hands each JSON-RPC 2.0 request of LinePrintService.nativeExecute to execute, which
 * answers with a JSON-RPC 2.0 response carrying the request's id. Like the engine, it reaches the
 * printer and graphics only through the app's callbacks in LinePrintService and GraphicDecode.
 */
package stubs;

import com.elrono.print.service.GraphicDecode;
import com.elrono.print.service.LinePrintService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class PrintEngine
{
    private static final AtomicInteger s_lastHandle = new AtomicInteger();
    private static final Map<Integer, OutputStream> s_echoFiles = new ConcurrentHashMap<>();

    /** A JSON-RPC error raised while a method runs. */
    private static final class RpcError extends Exception
    {
        final int code;

        RpcError(int code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    public static String execute(String request)
    {
        try
        {
            JSONObject response = new JSONObject().put("jsonrpc", "2.0").put("id", JSONObject.NULL);
            JSONObject json;
            try
            {
                json = new JSONObject(request);
            }
            catch (JSONException e)
            {
                return error(response, -32700, "Parse error");
            }
            if (json.opt("id") != null)
                response.put("id", json.opt("id"));
            JSONObject params = json.optJSONObject("params");
            try
            {
                return response.put("result", run(json.optString("method"), params != null ? params : new JSONObject())).toString();
            }
            catch (JSONException e)
            {
                return error(response, -32602, "Invalid params: " + e.getMessage());
            }
            catch (RpcError e)
            {
                return error(response, e.code, e.getMessage());
            }
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String error(JSONObject response, int code, String message) throws JSONException
    {
        return response.put("error", new JSONObject().put("code", code).put("message", message)).toString();
    }

    private static Object run(String method, JSONObject params) throws JSONException, RpcError
    {
        switch (method)
        {
            case "lp.obtainPrintHandle":
                return s_lastHandle.incrementAndGet();
            case "lp.connect":
            {
                int code = LinePrintService.btConnect(params.getInt("handle"), params.getString("macAddress"));
                if (code != 0)
                    throw new RpcError(code, "Could not connect to " + params.getString("macAddress"));
                return code;
            }
            case "lp.write":
                return send(params.getInt("handle"), params.getString("data").getBytes(StandardCharsets.UTF_8));
            case "lp.read":
            {
                byte[] buffer = new byte[params.getInt("bytes")];
                byte[] endString = params.has("endString")
                        ? params.getString("endString").getBytes(StandardCharsets.UTF_8) : null;
                int timeout = params.getInt("timeout");
                int read = LinePrintService.prtRead(params.getInt("handle"), buffer, buffer.length, timeout, timeout, 0, endString);
                return new String(buffer, 0, read, StandardCharsets.UTF_8);
            }
            case "lp.flushRead":
                return LinePrintService.flushRead(params.getInt("handle"));
            case "lp.writeGraphic":
                return writeGraphic(params);
            case "lp.startFileEcho":
                try
                {
                    OutputStream echo = new FileOutputStream(params.getString("filePath"), true);
                    closeEcho(s_echoFiles.put(params.getInt("handle"), echo));
                    return 0;
                }
                catch (IOException e)
                {
                    throw new RpcError(-32000, "Cannot open echo file: " + e.getMessage());
                }
            case "lp.disconnect":
            {
                int handle = params.getInt("handle");
                closeEcho(s_echoFiles.remove(handle));
                return LinePrintService.btDisconnect(handle);
            }
            default:
                throw new RpcError(-32601, "Method not found: " + method);
        }
    }

    private static int writeGraphic(JSONObject params) throws JSONException, RpcError
    {
        int graphicId;
        try
        {
            graphicId = params.has("graphicFilePath")
                    ? GraphicDecode.addGraphicFile(params.getString("graphicFilePath"))
                    : GraphicDecode.addGraphicBase64(params.getString("graphicBase64").getBytes(StandardCharsets.US_ASCII));
        }
        catch (IllegalArgumentException e)
        {
            graphicId = 0;
        }
        if (graphicId == 0)
            throw new RpcError(-32000, "The graphic does not decode");
        int width = params.optInt("width", 0);
        int height = params.optInt("height", 0);
        byte[] bits = new byte[GraphicDecode.getBitsByGraphicID(graphicId, false, null, width, height, 0)];
        GraphicDecode.getBitsByGraphicID(graphicId, true, bits, width, height, 0);
        return send(params.getInt("handle"), bits);
    }

    /** Sends data to the printer, echoes it to the handle's file, and fires a write event. */
    private static int send(int handle, byte[] data) throws JSONException
    {
        int written = LinePrintService.btSendData(handle, data);
        OutputStream echo = s_echoFiles.get(handle);
        if (echo != null)
        {
            try
            {
                echo.write(data);
                echo.flush();
            }
            catch (IOException e)
            {
                // The echo is a copy; the printer has had the data.
            }
        }
        LinePrintService.fireLinePrintEvent(new JSONObject().put("jsonrpc", "2.0").put("method", "lp.written")
                .put("params", new JSONObject().put("handle", handle).put("bytes", written)).toString());
        return written;
    }

    private static void closeEcho(OutputStream echo)
    {
        if (echo != null)
        {
            try
            {
                echo.close();
            }
            catch (IOException e)
            {
                // Nothing more to write to it.
            }
        }
    }
}
