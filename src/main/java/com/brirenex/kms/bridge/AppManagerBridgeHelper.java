/*
 * Lazily created singleton that forwards Unity requests to AppManagerService, using one shared
 * callback for all of them. The callback turns update checks, notice checks, notice confirmation
 * and network-speed readings into JSON of the form {"code":...,"data":"<json string>"}. It sends
 * that JSON to the Unity method named by SDKWrapper.getAppManagerMsg. A notice view or update
 * reminder is shown natively before Unity is told whether one exists.
 */
package com.brirenex.kms.bridge;

import com.brirenex.kms.appmanager.AppManagerCallback;
import com.brirenex.kms.appmanager.AppManagerService;
import com.brirenex.kms.util.AppManagerResultCode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppManagerBridgeHelper {

    private static AppManagerBridgeHelper mInstance;

    public static AppManagerBridgeHelper getInstance(){
        if(mInstance==null){
            mInstance = new AppManagerBridgeHelper();
        }
        return mInstance;
    }


    /**
     * The answer arrives later in onCheckUpdate, not as a return value.
     */
    public void checkUpdate(){
        AppManagerService.getInstance().checkUpdate(appManagerCallback);

    }

    /**
     * check if there is notice info
     */
    public void showNoticeInfo(){
        // The answer arrives in onNoticeInfoCallBack, which also opens the notice view when a
        // notice exists.
        AppManagerService.getInstance().doCheckVersionManifest(appManagerCallback);
    }

    public void openGoogleMarket(){
        String marketName = "googleplay";
        AppManagerService.getInstance().openMarket(marketName);
    }

    public void openFacebook(String strURL){
        AppManagerService.getInstance().sendMessage(strURL);
    }

    public void sendMail(String email, String subject, String body){
        AppManagerService.getInstance().sendEmail(email, subject, body);
    }

    /**
     * Readings keep arriving in onNetSpeedCallback until stopWatchNetSpeed is called.
     */
    public void startWatchNetSpeed(){
        AppManagerService.getInstance().startWatchNetSpeed(appManagerCallback);
    }

    public void stopWatchNetSpeed(){
        AppManagerService.getInstance().stopWatchNetSpeed();
    }


    /**
     * Shared callback for every request. onDownloaderCallback and onCloseClickCallback have empty
     * bodies, so those events are not passed on to Unity.
     */
    AppManagerCallback appManagerCallback = new AppManagerCallback() {

        @Override
        public void onDownloaderCallback(int code, Map<String, Object> data) {

        }

        @Override
        public void onNetSpeedCallback(int code, String data) {
            JSONObject jsonResult = new JSONObject();
            try {
                JSONObject obj = new JSONObject();
                obj.put("speed", data);
                // The incoming code argument is ignored; Unity always receives the fixed code
                // 101010 together with the speed string.
                jsonResult.put("code", 101010);
                // data holds the inner object as a string, so Unity receives nested JSON such as
                // {"code":101010,"data":"{\"speed\":\"...\"}"}.
                jsonResult.put("data", obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendUnityMessage(jsonResult);
        }

        @Override
        public void onNoticeConfirmCallback() {
            JSONObject jsonResult = new JSONObject();
            try {
                JSONObject obj = new JSONObject();
                obj.put("confirm", true);
                jsonResult.put("code", AppManagerResultCode.NoticeConfirm);
                jsonResult.put("data", obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendUnityMessage(jsonResult);
        }

        @Override
        public void onCloseClickCallback() {

        }

        @Override
        public void onNoticeInfoCallBack(HashMap<String, Object> data) {

            boolean hasMsg = false;
            // The value is converted with toString and then parseBoolean, so either Boolean true
            // or the text "true" in any case counts. A missing key or any other value leaves
            // hasMsg false, and Unity is still sent the false result.
            if(data.containsKey("is_success")){
                hasMsg = Boolean.parseBoolean(data.get("is_success").toString());
                if(hasMsg){
                    AppManagerService.getInstance().doShowNoticeView();
                }
            }

            JSONObject jsonResult = new JSONObject();
            try {
                JSONObject obj = new JSONObject();
                obj.put("hasNoticeMsg", hasMsg);
                jsonResult.put("code", AppManagerResultCode.HasNoticeMsg);
                jsonResult.put("data", obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendUnityMessage(jsonResult);
        }

        @Override
        public void onCheckUpdate(HashMap<String , String> dic) {
            boolean hasNewVersion = false;
            // The presence of the "version" key alone signals a new version, whatever its value;
            // the reminder view is shown with that value.
            if(dic.containsKey("version")){
                hasNewVersion = true;
                String newVersion = dic.get("version");
                AppManagerService.getInstance().doShowRemindView(newVersion);
            }
            JSONObject jsonResult = new JSONObject();
            try {
                JSONObject obj = new JSONObject();
                obj.put("hasNewVersion", hasNewVersion);
                jsonResult.put("code", AppManagerResultCode.HasNewVersion);
                jsonResult.put("data", obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendUnityMessage(jsonResult);
        }

    };

    private void sendUnityMessage(JSONObject jsonResult) {
        JavaCallUnity.UnitySendMessage(SDKWrapper.getInstance().getObjectMsg(), SDKWrapper.getInstance().getAppManagerMsg(), jsonResult.toString());
    }
}
