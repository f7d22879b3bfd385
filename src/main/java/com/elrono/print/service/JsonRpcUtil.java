package com.elrono.print.service;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonRpcUtil
{
    public static final String KEY_NAME_JSONRPC   = "jsonrpc";
    public static final String KEY_NAME_METHOD    = "method";
    public static final String KEY_NAME_PARAMS    = "params";
    public static final String KEY_NAME_RESULT    = "result";
    public static final String KEY_NAME_ERROR     = "error";
    public static final String KEY_NAME_CODE      = "code";
    public static final String KEY_NAME_MESSAGE   = "message";
    public static final String KEY_NAME_ID        = "id";
    
    public static final String PARAM_CONFIG_FILE_PATH = "configFilePath";
    
    public static final String METHOD_OBTAIN_PRINT_HANDLE = "lp.obtainPrintHandle";
    public static final String METHOD_WRITE_GRAPHIC = "lp.writeGraphic";
    public static final String METHOD_START_FILE_ECHO = "lp.startFileEcho";
   
    /**
     * Sentinel for a missing id; a request whose id really is -1 is treated the same way.
     */
    public static final int JSON_NULL_METHOD_ID = -1;
    
    //**********************************************************************
    //    Required Permissions
    //**********************************************************************
    public static final int REQUIRE_READ_PERMISSION_CMD_ATTRIB_FILE = 0x0001;  // obtainPrintHandle and the filePath is used in commands attributefile
    public static final int REQUIRE_READ_PERMISSION_GRAPHIC_FILE    = 0x0002;  // graphic file
    public static final int REQUIRE_WRITE_PERMISSION_FILE_ECHO      = 0x0004;  // startFileEcho - requires write permission
    
        
    /**
     * Returns the request id, or -1 when the id is absent, null, or the text is not a JSON object.
     */
    static int getMethodID(String aJsonStr)
    {
        int iMethodId = JSON_NULL_METHOD_ID;
        
        try 
        {
            JSONObject jsObj = (JSONObject) new JSONTokener(aJsonStr).nextValue();
            
            if(!jsObj.isNull(KEY_NAME_ID))
                iMethodId = jsObj.getInt(KEY_NAME_ID);
        } 
        catch (JSONException | ClassCastException e) 
        {
            iMethodId = JSON_NULL_METHOD_ID;
        }
        
        return iMethodId;
    }
    
    /**
     * Builds a JSON-RPC 2.0 error object. The id is written as JSON null when unknown, as that
     * protocol requires for unidentifiable requests. Returns null only if building fails.
     */
    static String formatJsonRpcErrorResponse(int aErrorCode, String aErrorMsg, int aMethodId )
    {
        String sResponse = null;
        
        JSONObject jsonObj = new JSONObject();
        try 
        {
            jsonObj.put(KEY_NAME_JSONRPC, "2.0");
            
            JSONObject jsError = new JSONObject();
            jsError.put(KEY_NAME_CODE, aErrorCode);
            jsError.put(KEY_NAME_MESSAGE, aErrorMsg);
            
            jsonObj.put(KEY_NAME_ERROR, jsError);
            
            if(aMethodId != JSON_NULL_METHOD_ID) 
                jsonObj.put(KEY_NAME_ID, aMethodId);
            else
                jsonObj.put(KEY_NAME_ID, JSONObject.NULL);
            
            sResponse = jsonObj.toString();
        } 
        catch (JSONException e) 
        {
            Logger.d("LinePrintService", e.getMessage());
        }

        return sResponse;
    }
    
    /**
     * Returns the permission bits a request needs, or 0 when none apply or the message is not a
     * JSON object. Each method name is tested in turn, so one quoted in a parameter of another
     * request hides none of the later ones.
     */
    static int getRequiredPermissions(String aJsonRpcMsg)
    {
        int reqPermissions = 0;
        
        if(aJsonRpcMsg.contains(METHOD_OBTAIN_PRINT_HANDLE)) // Quick search in string to see if it might contain what we are looking for.
        {
            try 
            {
                JSONObject jsObj = (JSONObject) new JSONTokener(aJsonRpcMsg).nextValue();
                
                // Determine method
                String method = jsObj.getString(KEY_NAME_METHOD);
                
                // handle obtainPrintHandle
                if(METHOD_OBTAIN_PRINT_HANDLE.equals(method) && jsObj.has(KEY_NAME_PARAMS) && !jsObj.isNull(KEY_NAME_PARAMS))
                {
                    JSONObject jsParams = jsObj.getJSONObject(KEY_NAME_PARAMS);
                        
                    if(jsParams.has(PARAM_CONFIG_FILE_PATH) && !jsParams.isNull(PARAM_CONFIG_FILE_PATH)) 
                    {
                        String cfgFilePath = jsParams.getString(PARAM_CONFIG_FILE_PATH);
                        
                        // Braces at both ends mark inline configuration, e.g. "{\"x\":1}"; exactly
                        // "{}" is too short and counts as a file path.
                        if(cfgFilePath.length() > 2 && cfgFilePath.charAt(0) == '{' && cfgFilePath.charAt(cfgFilePath.length()-1) == '}') 
                        {
                            // Inline configuration, no file is read
                        }
                        else
                        {
                            reqPermissions |= REQUIRE_READ_PERMISSION_CMD_ATTRIB_FILE;
                        }
                    }
                }
                
            } 
            catch (JSONException | ClassCastException e) 
            {
            }
        }
        if(aJsonRpcMsg.contains(METHOD_WRITE_GRAPHIC)) // Quick search in string to see if it might contain what we are looking for.
        {
            try 
            {
                JSONObject jsObj = (JSONObject) new JSONTokener(aJsonRpcMsg).nextValue();
                
                // Determine method
                String method = jsObj.getString(KEY_NAME_METHOD);
                
                // handle lp.writeGraphic
                if(METHOD_WRITE_GRAPHIC.equals(method))
                {
                    reqPermissions |= REQUIRE_READ_PERMISSION_GRAPHIC_FILE;
                }
                
            } 
            catch (JSONException | ClassCastException e) 
            {
            }
        }
        if(aJsonRpcMsg.contains(METHOD_START_FILE_ECHO)) // Quick search in string to see if it might contain what we are looking for.
        {
            // Decided from the substring alone, without parsing, so any message containing this
            // method name requires write permission.
            reqPermissions |= REQUIRE_WRITE_PERMISSION_FILE_ECHO;    
        }
        
        return reqPermissions;
    }
}
