/*
 * Answers remote-config requests from Unity. remoteConfig parses a JSON command with method and
 * param fields and routes it to a typed getter, or to setDefaults, on the remote-config plugin
 * from AgentManger. A getter that finds a plugin sends {"param","value"} as a JSON string to
 * Unity's remote method through answer and callback. With no plugin it returns a default and sends
 * nothing.
 */
package com.brirenex.kms.bridge;

import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceRemoteConfig;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteBridgeHelper {

    static String MSG_XSDK_REMOTE = "java_XSDKRemoteMessage";

    //apis--------------------------------------------------
    private static void remoteConfig(String strParam){
        JSONObject obj;
        try {
            // A malformed string, or a missing method or param key, throws JSONException, which is
            // printed and ends the request.
            obj = new JSONObject(strParam);
            String method = obj.getString("method");

            // Method names map to ids 0 to 4. Any other name leaves -1, which matches no case
            // below, so the request is silently ignored. For example,
            // {"method":"getLong","param":"k"} gives id 3 and calls getLong("k").
            int callback_id = -1;
            switch (method) {
                case "getBoolean":
                    callback_id = 1;
                    break;
                case "getDouble":
                    callback_id = 2;
                    break;
                case "getLong":
                    callback_id = 3;
                    break;
                case "getString":
                    callback_id = 4;
                    break;
                case "setDefaults":
                    callback_id = 0;
                    break;
            }

            // The getters' return values are discarded here; Unity gets the value only through the
            // message that answer sends.
            switch (callback_id) {
                case 1: {
                    String param = obj.getString("param");
                    getBoolean(param);
                } break;
                case 2: {
                    String param = obj.getString("param");
                    getDouble(param);
                } break;
                case 3: {
                    String param = obj.getString("param");
                    getLong(param);
                } break;
                case 4: {
                    String param = obj.getString("param");
                    getString(param);
                } break;
                case 0: {
                    String param = obj.getString("param");
                    setDefaults(param);
                } break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static boolean getBoolean(String param){
        AgentManger am = AgentManger.getInstance();
        InterfaceRemoteConfig plugin = am.getRemoteConfigPlugin();
        HashMap<String, String> ret = new HashMap<>();
        ret.put("param", param);
        // Without a plugin this returns false and sends no message, so Unity gets no reply for
        // this param. getString, getDouble and getLong follow the same pattern, with "" and 0 as
        // their defaults.
        if(plugin == null){
            return false;
        }else {
            return answer(ret, plugin.getBoolean(param));
        }
    }

    private static String getString(String param){
        AgentManger am = AgentManger.getInstance();
        InterfaceRemoteConfig plugin = am.getRemoteConfigPlugin();
        HashMap<String, String> ret = new HashMap<>();
        ret.put("param", param);
        if(plugin == null){
            return "";
        }else {
            return answer(ret, plugin.getString(param));
        }
    }

    private static double getDouble(String param){
        AgentManger am = AgentManger.getInstance();
        InterfaceRemoteConfig plugin = am.getRemoteConfigPlugin();
        HashMap<String, String> ret = new HashMap<>();
        ret.put("param", param);
        if(plugin == null){
            return 0;
        }else {
            return answer(ret, plugin.getDouble(param));
        }
    }

    private static long getLong(String param){
        AgentManger am = AgentManger.getInstance();
        InterfaceRemoteConfig plugin = am.getRemoteConfigPlugin();
        HashMap<String, String> ret = new HashMap<>();
        ret.put("param", param);
        if(plugin == null){
            return 0;
        }else {
            return answer(ret, plugin.getLong(param));
        }
    }

    private static void setDefaults(String param){
        AgentManger am = AgentManger.getInstance();
        InterfaceRemoteConfig plugin = am.getRemoteConfigPlugin();
        if(plugin != null){
            // param must be a decimal int string such as "1". Anything else makes Integer.parseInt
            // throw NumberFormatException, which the JSONException handler in remoteConfig does
            // not catch. No message is sent to Unity.
            plugin.setDefaults(Integer.parseInt(param));
        }
    }

    /** The getter's answer goes to Unity beside its "param", and is returned. */
    private static <T> T answer(HashMap<String, String> ret, T value) {
        // String.valueOf renders the value, for example true as "true" and the double 0.5 as
        // "0.5", so Unity receives every type as a string.
        ret.put("value", String.valueOf(value));
        try {
            callback(new JSONObject(ret));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    private static void callback(JSONObject jsonResult)throws JSONException {
        // Logs the payload to standard output before sending it to SDKWrapper's object name and
        // remote method name.
        System.out.println("java: callback event");
        System.out.println(jsonResult.toString());
        JavaCallUnity.UnitySendMessage(SDKWrapper.getInstance().getObjectMsg(), SDKWrapper.getInstance().getRemoteMsg(), jsonResult.toString());
    }

}
