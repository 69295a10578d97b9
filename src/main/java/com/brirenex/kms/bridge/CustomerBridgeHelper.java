/*
 * Dispatches Unity customer-service requests by their "method" field. "setUserInfo" forwards six
 * user fields to the service plugin, and "start" starts that plugin. Any other method name is
 * ignored.
 */
package com.brirenex.kms.bridge;

import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceService;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerBridgeHelper {

    public static void customerService(String param){
        try {
            JSONObject jobj = new JSONObject(param);
            // The request must carry "method"; for setUserInfo it must also carry "param", a JSON
            // string with the user fields.
            String method = jobj.getString("method");

            switch ( method ){
                case "setUserInfo":{
                    setUserInfo(jobj.getString("param"));
                }
                break;
                case "start":{
                    start();
                }
                break;
                default: break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void setUserInfo(String info){
        // An empty info string returns at once, before any parsing.
        if(info.equals("")){
            return;
        }
        //解析玩家信息
        try {
            JSONObject jsonObject = new JSONObject(info);

            // All six keys are required. If any is missing, a JSONException is thrown and nothing
            // is sent to the plugin.
            String userId = jsonObject.getString("userId");
            String userAccount = jsonObject.getString("userAccount");
            String gameName = jsonObject.getString("gameName");
            String gameVersion = jsonObject.getString("gameVersion");
            String userAccounts = jsonObject.getString("userAccounts");
            String channel = jsonObject.getString("channel");

            //发送信息
            Hashtable<String, String> userInfo = new Hashtable<String, String>();
            userInfo.put("userId", userId);
            userInfo.put("userAccount", userAccount);
            userInfo.put("gameName", gameName);
            userInfo.put("gameVersion", gameVersion);
            userInfo.put("userAccounts",userAccounts);
            userInfo.put("channel", channel);

            InterfaceService service = AgentManger.getInstance().getServicePlugin();
            // Without a service plugin, the info is not kept.
            if (service != null) {
                service.setUserInfo(userInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when AgentManger has no service plugin.
     */
    private static void start(){
        InterfaceService service = AgentManger.getInstance().getServicePlugin();

        if (service != null) {
            service.start();
        }
    }

}
