/*
 * Bridges account actions requested from Unity to the AuthService singleton and returns each
 * outcome to Unity as a JSON string. Static entry points take Unity's current activity and the
 * lazily created helper instance. The helper's private methods hand each request to AuthService,
 * mostly posted to the activity's UI thread. Every action shares one AuthActionCallback field; its
 * overrides build a JSON object with isSuccess, code and a payload, and pass it to
 * sendUnityMessage, which targets the object and method names held by SDKWrapper. Login, bind and
 * logout outcomes therefore arrive as messages, not as return values.
 */
package com.brirenex.kms.bridge;

import android.app.Activity;

import com.brirenex.kms.auth.AuthActionCallback;
import com.brirenex.kms.auth.AuthService;
import com.brirenex.kms.util.UserResultCode;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthBridgeHelper {

    private static OAuthBridgeHelper mInstance;
    private static String MSG_KMS_OAUTH = "java_KMSOAuthMessage";

    /**
     * Creates the helper on first use and reuses it afterwards, so every action passes the same
     * callback instance to AuthService.
     */
    public static OAuthBridgeHelper getInstance() {
        if (mInstance == null) {
            mInstance = new OAuthBridgeHelper();
        }
        return mInstance;
    }


    /**
     * Returns AuthService's initialization state directly. It also hands AuthService a callback
     * that sends {"isInitSuccess":true} to Unity's OAuth method; AuthService decides when that
     * callback fires.
     */
    public static boolean isInitSuccess(){
        return AuthService.getInstance().isInitSuccess(() -> {
            JSONObject jsonResult = new JSONObject();
            try {
                jsonResult.put("isInitSuccess", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JavaCallUnity.UnitySendMessage(SDKWrapper.getInstance().getObjectMsg(), SDKWrapper.getInstance().getOAuthMsg(), jsonResult.toString());
        });
    }


    /**
     * Every callback result goes through here, so changing SDKWrapper's object name or OAuth
     * method name redirects all account messages.
     */
    private void sendUnityMessage(JSONObject jsonResult) {
        JavaCallUnity.UnitySendMessage(SDKWrapper.getInstance().getObjectMsg(), SDKWrapper.getInstance().getOAuthMsg(), jsonResult.toString());
    }

    public static AuthService getOAuthInstance() {
        return AuthService.getInstance();
    }

    /**
     * runOnUiThread runs the lambda at once when already on the UI thread and queues it otherwise.
     * The call can return before login finishes, and the outcome comes back through callback.
     */
    private void login(final Activity activity, boolean isAutoLogin) {
        activity.runOnUiThread(() -> AuthService.getInstance().doLogin(activity, callback, isAutoLogin));
    }


    /**
     * A null, empty or "guest" channel selects the guest quick login; any other string goes to
     * AuthService as a third-party channel. doQuickLogin() with no argument passes null, so it
     * takes the guest path.
     */
    private void quickLogin(final Activity activity, String loginChannel) {
        activity.runOnUiThread(() -> {
            if (loginChannel == null || loginChannel.equals("") || loginChannel.equals("guest")) {
                AuthService.getInstance().doQuickLogin(activity, callback);
            } else {
                AuthService.getInstance().doThirdQuickLogin(activity, loginChannel, callback);
            }
        });
    }

    /**
     * Unlike the login paths, this calls AuthService on the caller's thread. An empty channel
     * calls the channel-less thirdLogout. logoutChannel must be non-null, because equals is called
     * on it.
     */
    private void quickLogout(String logoutChannel) {
        if (logoutChannel.equals("")) {
            AuthService.getInstance().thirdLogout(callback);
        } else {
            AuthService.getInstance().thirdLogout(logoutChannel, callback);
        }
    }

    private void mobileLogin(final Activity activity, boolean isAutoLogin) {
        activity.runOnUiThread(() -> AuthService.getInstance().doMobileLogin(activity, isAutoLogin, callback));
    }


    /**
     * The activity only supplies the UI thread; featureCodeLogin itself receives just the
     * callback.
     */
    private void featureCodeLogin(final Activity activity) {
        activity.runOnUiThread(() -> AuthService.getInstance().featureCodeLogin(callback));
    }

    /**
     * Bind and unbind pass the activity and the shared callback to AuthService; the onBinding and
     * onUnbinding overrides report the result.
     */
    private void bind(final Activity activity) {
        activity.runOnUiThread(() -> AuthService.getInstance().doLoginBinding(activity, callback));
    }

    private void unBind(final Activity activity) {
        activity.runOnUiThread(() -> AuthService.getInstance().doLoginUnBinding(activity, callback));
    }

    /**
     * The channel string goes unchanged to AuthService's link and unlink calls, which decide the
     * values they accept.
     */
    private void quickBind(final Activity activity, String channel) {
        activity.runOnUiThread(() -> AuthService.getInstance().doQiuckLinkAccount(activity, channel, callback));
    }

    private void quickUnBind(final Activity activity, String channel) {
        activity.runOnUiThread(() -> AuthService.getInstance().doQiuckUnlinkAccount(activity, channel, callback));
    }

    /**
     * Each static entry point reads UnityPlayer.currentActivity at call time and delegates to the
     * singleton's private method.
     */
    public static void doBind() {
        getInstance().bind(UnityPlayer.currentActivity);
    }

    public static void doUnBind() {
        getInstance().unBind(UnityPlayer.currentActivity);
    }

    public static void doQuickBind(String channel) {
        getInstance().quickBind(UnityPlayer.currentActivity, channel);
    }

    public static void doQuickUnBind(String channel) {
        getInstance().quickUnBind(UnityPlayer.currentActivity, channel);
    }

    public static void doLogin(boolean isAutoLogin) {
        getInstance().login(UnityPlayer.currentActivity, isAutoLogin);
    }

    public static void doQuickLogin() {
        getInstance().quickLogin(UnityPlayer.currentActivity, null);
    }

    public static void doQuickLogin(String loginChannel) {
        getInstance().quickLogin(UnityPlayer.currentActivity, loginChannel);
    }

    /**
     * The channel goes straight to quickLogout, so a null from Unity is not turned into the
     * empty-string case.
     */
    public static void doLogout(String logoutChannel) { getInstance().quickLogout(logoutChannel); }

    public static void doMobileLogin() {
        getInstance().mobileLogin(UnityPlayer.currentActivity);
    }

    public static void doFeatureCodeLogin() {
        getInstance().featureCodeLogin(UnityPlayer.currentActivity);
    }

    /**
     * The token, device id and spm calls skip the singleton and the UI thread and call AuthService
     * directly.
     */
    public static void refreshOAuthToken(String oAuthToken) {
        AuthService.getInstance().refreshOAuthToken(oAuthToken);
    }

    public static String getDeviceId() {
        return AuthService.getInstance().getDeviceId();
    }

    public static void setSPM(String spm) {
        AuthService.getInstance().setSpm(spm);
    }


    /**
     * Runs on the caller's thread; the reply arrives in onGetBindInfoCallback.
     */
    private void getBindingInfos(){
        AuthService.getInstance().getBindingInfo(callback);
    }

    public static void getBindingInfo(){
        getInstance().getBindingInfos();
    }

    /**
     * No callback is passed here; onHeaderInfos in the shared callback is the method that forwards
     * header data to Unity.
     */
    public static void getLoginHeaders(){
        AuthService.getInstance().getLoginHeaders();
    }

    /**
     * Unity's doMobileLogin takes no flag, so this overload fixes isAutoLogin to false before
     * posting the request to the UI thread.
     */
    private void mobileLogin(Activity currentActivity) {
        mobileLogin(currentActivity, false);
    }

    /**
     * One callback serves every action and its messages carry no request id. Unity tells results
     * apart by the code field, for example ACTION_RET_BIND_SUCCESS versus
     * ACTION_RET_UNBIND_SUCCESS.
     */
    private AuthActionCallback callback = new AuthActionCallback() {

        @Override
        public void onLoginSuccessed(HashMap p) {
            // new JSONObject(Map) copies the map's entries, so the keys AuthService put in p
            // become fields of info. Login success is the only result that nests this under "info"
            // rather than "msg".
            JSONObject info = new JSONObject(p);
            JSONObject jsonResult = new JSONObject();
            try {
                jsonResult.put("isSuccess", true);
                jsonResult.put("code", UserResultCode.ACTION_RET_LOGIN_SUCCESS);
                jsonResult.put("info", info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendUnityMessage(jsonResult);
        }

        @Override
        public void onLoginFailed(int code,String msg){
            JSONObject jsonResult = new JSONObject();
            try {
                jsonResult.put("isSuccess", false);
                jsonResult.put("code", code);
                jsonResult.put("msg", msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendUnityMessage(jsonResult);
        }

        @Override
        public void onBindingSuccessed(HashMap p) {
            JSONObject info = new JSONObject(p);
            JSONObject jsonResult = new JSONObject();
            try {
                jsonResult.put("isSuccess", true);
                jsonResult.put("code", UserResultCode.ACTION_RET_BIND_SUCCESS);
                jsonResult.put("msg", info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendUnityMessage(jsonResult);
        }

        @Override
        public void onBindingFailed(HashMap p) {
            JSONObject info = new JSONObject(p);
            JSONObject jsonResult = new JSONObject();
            try {
                jsonResult.put("isSuccess", false);
                jsonResult.put("code", UserResultCode.ACTION_RET_BIND_FAIL);
                jsonResult.put("msg", info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendUnityMessage(jsonResult);
        }

        @Override
        public void onUnbindingSuccessed(HashMap p) {
            JSONObject info = new JSONObject(p);
            JSONObject jsonResult = new JSONObject();
            try {
                jsonResult.put("isSuccess", true);
                jsonResult.put("code", UserResultCode.ACTION_RET_UNBIND_SUCCESS);
                jsonResult.put("msg", info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendUnityMessage(jsonResult);
        }

        @Override
        public void onUnbindingFailed(HashMap p) {
            JSONObject info = new JSONObject(p);
            JSONObject jsonResult = new JSONObject();
            try {
                jsonResult.put("isSuccess", false);
                jsonResult.put("code", UserResultCode.ACTION_RET_UNBIND_FAIL);
                jsonResult.put("msg", info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendUnityMessage(jsonResult);
        }

        @Override
        public void onLogoutSuccessed() {
            JSONObject jsonResult = new JSONObject();
            try {
                jsonResult.put("isSuccess", true);
                jsonResult.put("code", UserResultCode.ACTION_RET_LOGOUT_SUCCESS);
                jsonResult.put("msg", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendUnityMessage(jsonResult);
        }

        @Override
        public void onLogoutFailed(String msg) {
            JSONObject jsonResult = new JSONObject();
            try {
                jsonResult.put("isSuccess", false);
                jsonResult.put("code", UserResultCode.ACTION_RET_LOGOUT_FAIL);
                jsonResult.put("msg", msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendUnityMessage(jsonResult);
        }



        // The user-data, real-name and multiple-login overrides are empty, so none of these
        // results send anything to Unity.
        @Override
        public void onUploadUserDataSuccessed(HashMap p) {

        }

        @Override
        public void onUploadUserDataFailed(HashMap p) {

        }

        @Override
        public void onGetUserDataSuccessed(HashMap p) {

        }

        @Override
        public void onGetUserDataFailed(HashMap p) {

        }

        @Override
        public void onDeleteUserDataSuccessed(HashMap p) {

        }

        @Override
        public void onDeleteUserDataFailed(HashMap p) {

        }

        @Override
        public void onRealNameChecked(boolean realname, HashMap userInfo){

        }

        // Header data is sent under "msg" with a fixed success code; this override has no failure
        // branch.
        @Override
        public void onHeaderInfos(HashMap p){
            JSONObject info = new JSONObject(p);
            JSONObject jsonResult = new JSONObject();
            try {
                jsonResult.put("isSuccess", true);
                jsonResult.put("code", UserResultCode.ACTION_RET_GET_HEADERS_INFO_SUCCESS);
                jsonResult.put("msg", info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendUnityMessage(jsonResult);
        }

        @Override
        public void onMultipleLoginSuccessed(HashMap accounts) {

        }

        @Override
        public void onMultipleLoginFailed(int reason, String logs) {

        }

        // The channels list decides the outcome. An empty list becomes a failure carrying the
        // service's msg text, and a non-empty list becomes a success with an empty msg. For
        // example, a list of size 0 gives isSuccess false and code ACTION_RET_GET_BIND_INFO_FAIL.
        @Override
        public void onGetBindInfoCallback(HashMap bindingInfo){
            ArrayList ret = (ArrayList)bindingInfo.get("channels");

            if(ret.size() == 0){
                JSONObject jsonResult = new JSONObject();
                try {
                    jsonResult.put("isSuccess", false);
                    jsonResult.put("channels", ret);
                    jsonResult.put("code", UserResultCode.ACTION_RET_GET_BIND_INFO_FAIL);
                    jsonResult.put("msg", bindingInfo.get("msg").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendUnityMessage(jsonResult);
            }else {
                JSONObject jsonResult = new JSONObject();
                try {
                    jsonResult.put("isSuccess", true);
                    jsonResult.put("channels", ret);
                    jsonResult.put("code", UserResultCode.ACTION_RET_GET_BIND_INFO_SUCCESS);
                    jsonResult.put("msg", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendUnityMessage(jsonResult);
            }

        }
    };

}
