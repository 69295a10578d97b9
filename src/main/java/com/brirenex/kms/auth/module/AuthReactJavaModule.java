/*
 * Exposes the login flow to JavaScript as a React Native native module, bridging script calls to
 * the AuthService singleton and to plugins looked up through AgentManger. Most void methods carry
 * results from the script side (login, binding, unbinding, user data, logout) inward: each
 * converts its ReadableMap to a HashMap and forwards it to the matching AuthService handler.
 * Methods marked isBlockingSynchronousMethod return a value straight to the caller; they read
 * AuthService settings, device identifiers from deviceinfo, or plugin answers. Optional plugin
 * functions are first checked with isSupportFunction and then called by reflection. The logout
 * methods read and clear AuthService.channelLogin, the shared per-channel login flags.
 */
package com.brirenex.kms.auth.module;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.belsalix.module.util.deviceinfo;
import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceAnalytics;
import com.belsalix.xsdk.InterfaceRiskControl;
import com.belsalix.xsdk.InterfaceService;
import com.belsalix.xsdk.InterfaceUser;
import com.belsalix.xsdk.InterfaceVerification;
import com.brirenex.kms.auth.AuthService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthReactJavaModule extends ReactContextBaseJavaModule {
    /**
     * Holds the React context given to the constructor; the deviceinfo lookups take it as their
     * Context.
     */
    private Context context;
    /**
     * Replaced on each onLoginSuccess call with the converted map, which is then handed to
     * AuthService.
     */
    private HashMap userInfoMap;
    /**
     * Shared by onBindingSuccess and onBindingFailed, so it holds whichever binding result arrived
     * last.
     */
    private HashMap bindingInfoMap;

    /**
     * Shared by both unbinding callbacks, so it holds whichever unbinding result arrived last.
     */
    private HashMap unBindingInfoMap;

    /**
     * getName returns this, and script code finds the module under this name in NativeModules.
     */
    private static final String MODULE_NAME = "AuthReactJavaModule";

    public AuthReactJavaModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getFilesDir() {
        // Absolute path of the app's internal files directory; as a blocking method it is returned
        // to the script caller synchronously.
        return getReactApplicationContext().getFilesDir().getAbsolutePath();
    }


    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * 关闭登录界面
     */
    @ReactMethod
    public void tryCloseLoginView() {
        AuthService.getInstance().tryCloseLoginView();
    }

    /**
     * 显示登录界面
     */
    @ReactMethod
    public void tryShowLoginView() {
        AuthService.getInstance().tryShowLoginView();
    }

    @ReactMethod
    public void onLoginSuccess(ReadableMap infoMap){
        // toHashMap turns the bridge map into plain Java maps and lists, so AuthService never
        // handles React Native types.
        userInfoMap = infoMap.toHashMap();
        AuthService.getInstance().onLoginSuccess(userInfoMap);
    }

    @ReactMethod
    public void onGetBindInfoCallBack(ReadableMap infoMap){
        AuthService.getInstance().onGetBindInfoCallBack(infoMap.toHashMap());
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getPromoterCode() {
        return AuthService.getInstance().getPromoterCode();
    }

    @ReactMethod
    public void onHeaderInfos(ReadableMap headers) {
        // 保存header信息
        AuthService.getInstance().onHeaderInfos(headers.toHashMap());
    }

    /**
     * 从googleplay插件的referrer中获取参数
     * @param key 参数名
     * @return 参数值，不支持或失败时为空串
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getReferrerParam(String key){
        // Asks for the user plugin registered under this exact key; a missing plugin yields null
        // and the method returns "".
        InterfaceUser googleplay = AgentManger.getInstance().getUserPlugin("googleplay");
        String paramFromReferrerUrl = "";
        if (googleplay!=null && googleplay.isSupportFunction("getParamFromReferrer")) {
            try {
                // getDeclaredMethod finds only methods declared on the plugin's own runtime class,
                // not inherited ones, and must match the single String parameter.
                Method method = googleplay.getClass().getDeclaredMethod("getParamFromReferrer", String.class);
                // Any of the three caught reflection failures leaves the result at its initial ""
                // after the stack trace is printed.
                paramFromReferrerUrl = (String) method.invoke(googleplay, key);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return paramFromReferrerUrl;
    }

    /*
     * 登录失败
     */
    @ReactMethod
    public void onLoginFailed(int code, String msg) {
        AuthService.getInstance().onLoginFailed(code,msg);
    }

    /*
     * 登录成功
     */
    @ReactMethod
    public void onMultipleLoginSuccessed(ReadableMap infoMap) {
        AuthService.getInstance().onMultipleLoginSuccessed(infoMap.toHashMap());
    }

    /*
     * 登录失败
     */
    @ReactMethod
    public void onMultipleLoginFailed(int code, String msg) {
        AuthService.getInstance().onMultipleLoginFailed(code,msg);
    }

    @ReactMethod
    public void onBindingSuccess(ReadableMap infoMap) {
        bindingInfoMap = infoMap.toHashMap();
        AuthService.getInstance().onBindingSuccess(bindingInfoMap);
    }

    @ReactMethod
    public void onBindingFailed(ReadableMap infoMap) {
        bindingInfoMap = infoMap.toHashMap();
        AuthService.getInstance().onBindingFailed(bindingInfoMap);
    }

    @ReactMethod
    public void onUnbindingSuccess(ReadableMap infoMap) {
        // Each unbinding result overwrites unBindingInfoMap before being forwarded, the same
        // pattern the binding callbacks use.
        unBindingInfoMap = infoMap.toHashMap();
        AuthService.getInstance().onUnbindingSuccess(unBindingInfoMap);
    }

    @ReactMethod
    public void onUnbindingFailed(ReadableMap infoMap) {
        unBindingInfoMap = infoMap.toHashMap();
        AuthService.getInstance().onUnbindingFailed(unBindingInfoMap);
    }

    /*
     * 上传用户数据成功
     */
    @ReactMethod
    public void onUploadUserDataSuccessed(ReadableMap infoMap) {
        AuthService.getInstance().onUploadUserDataSuccessed(infoMap.toHashMap());
    }

    /*
     * 上传用户数据失败
     */
    @ReactMethod
    public void onUploadUserDataFailed(ReadableMap infoMap) {
        AuthService.getInstance().onUploadUserDataFailed(infoMap.toHashMap());
    }

    /*
     * 获取用户数据成功
     */
    @ReactMethod
    public void onGetUserDataSuccessed(ReadableMap infoMap) {
        AuthService.getInstance().onGetUserDataSuccessed(infoMap.toHashMap());
    }

    /*
     * 获取用户数据失败
     */
    @ReactMethod
    public void onGetUserDataFailed(ReadableMap infoMap) {
        AuthService.getInstance().onGetUserDataFailed(infoMap.toHashMap());
    }

    /*
     * 删除用户数据成功
     */
    @ReactMethod
    public void onDeleteUserDataSuccessed(ReadableMap infoMap) {
        AuthService.getInstance().onDeleteUserDataSuccessed(infoMap.toHashMap());
    }

    /*
     * 删除用户数据失败
     */
    @ReactMethod
    public void onDeleteUserDataFailed(ReadableMap infoMap) {
        AuthService.getInstance().onDeleteUserDataFailed(infoMap.toHashMap());
    }

    @ReactMethod
    public void onLogoutSuccess() {
        // Maps the script-side name onLogoutSuccess to the AuthService handler onLogoutSuccessed.
        AuthService.getInstance().onLogoutSuccessed();
    }

    /*
     * 登出失败
     */
    @ReactMethod
    public void onLogoutFailed(String inErrorMsg) {
        AuthService.getInstance().onLogoutFailed(inErrorMsg);
    }

    /**
     * 获取设备ID(v3)
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getDeviceIDv3() {
        // Each device ID getter passes the stored context to the deviceinfo singleton and returns
        // its string unchanged.
        return deviceinfo.getInstance().getDeviceIDv3(context);
    }

    /**
     * 获取设备ID(v2)
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getDeviceIDv2() {
        return deviceinfo.getInstance().getDeviceIDv2(context);
    }

    /**
     * 获取原始设备ID
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getOriginalDeviceID() {
        return deviceinfo.getInstance().getOriginalDeviceID(context);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getSpm() {
        return AuthService.getInstance().getSpm();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getModuleParams() {
        // Forwards the WritableMap built by AuthService; the script receives it as a plain object.
        return AuthService.getInstance().getParams();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getKmsConfig() {
        return AuthService.getInstance().getKmsConfig();
    }

    @ReactMethod
    public void doThirdplatformLogin() {
        // Uses the default user plugin rather than a named one; without a plugin the call does
        // nothing.
        InterfaceUser userPlugin = AgentManger.getInstance().getUserPlugin();
        if(userPlugin!=null){
            userPlugin.login();
            // After starting login, only the two plugin names compared here close the login view
            // at once; with any other plugin the view stays open.
            if(userPlugin.getPluginName().equals("BDGameSingle")||
                    userPlugin.getPluginName().equals("TXYSDK")){
                tryCloseLoginView();
            }
        }
    }

    @ReactMethod (isBlockingSynchronousMethod = true)
    public String getPluginName() {
        InterfaceUser userPlugin = AgentManger.getInstance().getUserPlugin();
        if(userPlugin!=null){
            return userPlugin.getPluginName();
        }
        // An empty string tells the script that no user plugin is registered.
        return "";
    }


    /**
     * 第三方渠道登录
     *
     * @param pName 渠道插件名称
     */
    @ReactMethod
    public void doThirdplatformLoginWithName(String pName) {
        // Looks the plugin up by its registry key; an empty registry or an unknown name means no
        // login starts and no callback fires.
        Hashtable<String, InterfaceUser> userPlugins = AgentManger.getInstance().getUserPlugins();
        if (userPlugins != null && userPlugins.size() > 0) {
            InterfaceUser userPlugin = userPlugins.get(pName);
            if (userPlugin != null) {
                userPlugin.login();
            }
        }
    }

    /**
     * 第三方渠道登出：登出所有已登录的渠道插件
     */
    @ReactMethod
    public void doThirdplatformLogout() {
        // Only entries flagged true in channelLogin and present in the plugin registry are logged
        // out; others are skipped.
        Hashtable<String, InterfaceUser> userPlugins = AgentManger.getInstance().getUserPlugins();
        if (userPlugins != null && userPlugins.size() > 0) {

            // Iterates the shared flag map, so one call can log out several channels.
            for (Map.Entry<String, Boolean> entry :AuthService.getInstance().channelLogin.entrySet()){
                if(entry.getValue() && userPlugins.get(entry.getKey())!=null){
                    InterfaceUser userPlugin = userPlugins.get(entry.getKey());
                    // An exception from logout here is not caught in this method, so it leaves the
                    // loop before the flag is cleared.
                    userPlugin.logout();
                    // The flag is rewritten under the plugin's own reported name, which is the
                    // entry key only when the two agree.
                    AuthService.getInstance().channelLogin.put(userPlugin.getPluginName(),false);
                    // Fires once per channel logged out: two flagged channels give two success
                    // callbacks, none gives no callback.
                    AuthService.getInstance().onLogoutSuccessed();
                }
            }
        }
    }

    /**
     * 第三方渠道登出
     *
     * @param pName 渠道插件名称
     */
    @ReactMethod
    public void doThirdplatformLogoutWithName(String pName) {
        // With no registry or no plugin under pName, neither the success nor the failure callback
        // fires.
        Hashtable<String, InterfaceUser> userPlugins = AgentManger.getInstance().getUserPlugins();
        if (userPlugins != null && userPlugins.size() > 0) {
            if (userPlugins.get(pName) != null) {
                // An exception from logout is reported as a logout failure. channelLogin and the
                // success callback are updated only when logout returns normally.
                try {
                    userPlugins.get(pName).logout();
                    AuthService.getInstance().channelLogin.put(pName,false);
                    AuthService.getInstance().onLogoutSuccessed();
                }catch (Exception e){
                    AuthService.getInstance().onLogoutFailed(e.toString());
                }
            }
        }
    }

    /**
     * 调用第三方用户服务
     */
    @ReactMethod
    public void doOpenUserService() {
        // Starts the service plugin's own UI or flow; nothing happens if none is registered.
        InterfaceService servicePlugin = AgentManger.getInstance().getServicePlugin();
        if(servicePlugin!=null){
            servicePlugin.start();
        }
    }

    /**
     * 获取渠道信息
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getChannelPlatform() {
        return AuthService.getInstance().getChannelPlatform();
    }

    /**
     * 获取用户插件名称列表
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableArray getUserPlugins() {
        // Collects only the registry keys, the names doThirdplatformLoginWithName and
        // doThirdplatformLogoutWithName accept as pName.
        WritableArray params = Arguments.createArray();
        Hashtable<String, InterfaceUser> userPlugins = AgentManger.getInstance().getUserPlugins();
        Set<String> pKeys = userPlugins.keySet();
        for (String key : pKeys) {
            params.pushString(key);
        }
        return params;
    }

    @ReactMethod (isBlockingSynchronousMethod = true)
    public boolean isChannelPlatform() {
        // A fixed false, independent of AuthService and every plugin.
        return false;
    }

    @ReactMethod (isBlockingSynchronousMethod = true)
    public String getRiskControlResult() {
        // Without a risk control plugin the script gets "".
        InterfaceRiskControl riskControlPlugin = AgentManger.getInstance().getRiskControlPlugin();
        if(riskControlPlugin!=null){
            return riskControlPlugin.getRiskControlResult("");
        }
        return "";
    }

    /*
    * 是否支持实名认证
    */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isSupportVerify() {
        // false without a verification plugin, so the script can gate verify on this check.
        InterfaceVerification verificationPlugin = AgentManger.getInstance().getVerificationPlugin();
        if(verificationPlugin!=null){
            return  verificationPlugin.isSupportVerify();
        }
        return false;
    }

    /*
    * 实名认证接口
    * */
    @ReactMethod
    public void verify() {
        // With no verification plugin the call returns without any callback to the script.
        InterfaceVerification verificationPlugin = AgentManger.getInstance().getVerificationPlugin();
        if(verificationPlugin!=null){
            verificationPlugin.verify();
        }
    }
    /*
     * 获取实名认证token
     * */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getVerificationToken() {
        InterfaceVerification verificationPlugin = AgentManger.getInstance().getVerificationPlugin();
        if(verificationPlugin!=null){
            // Returns "" when no verification plugin exists, the same fallback
            // getRiskControlResult uses.
            return  verificationPlugin.getVerificationToken();
        }
        return "";
    }

    /*
     * 获取设备信息
     * */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getDeviceInfo() {
        HashMap<String, String> deviceInfo = deviceinfo.getDeviceInfo(context);
        WritableMap params = Arguments.createMap();
        Set<String> pKeys = deviceInfo.keySet();
        for (String key : pKeys) {
            // String concatenation turns a null value into the text "null" rather than dropping
            // the key, so every key in the device map reaches the script.
            params.putString(key,""+deviceInfo.get(key));
        }
        return params;
    }

    /*
    * 获取数数分析的自定义唯一标识ID--获取ta的distinctId
    * */
    @ReactMethod (isBlockingSynchronousMethod = true)
    public String getDistinctId() {
        // Starts empty and is returned unchanged on every failure path, so callers see "" for any
        // error.
        String distinctId ="";
        // Collects the outcome of the lookup; it is logged as an analytics event whether the
        // lookup succeeds or fails.
        JSONObject json_event = new JSONObject();
        try {
            // The plugin is fetched by registry key; any exception from here to the reflective
            // call is recorded as kms_error_reason in the catch below.
            InterfaceAnalytics analyticsPlugin = AgentManger.getInstance().getAnalyticsPlugin("thinkingdata");
            if(analyticsPlugin!=null){
                if(analyticsPlugin.isSupportFunction("getDistinctId")){
                    Method getDistinctId = analyticsPlugin.getClass().getDeclaredMethod("getDistinctId");
                    // A null result, an id not yet available, stays "" and is reported as a failure.
                    Object id = getDistinctId.invoke(analyticsPlugin);
                    // For an id of abc the method returns abc and the logged JSON is
                    // {"kms_is_success":true,"ta_distinct_id":"abc"}.
                    distinctId = id == null ? "" : id.toString();
                    json_event.put("kms_is_success", id != null);
                    json_event.put("ta_distinct_id",distinctId);
                }else{
                    json_event.put("kms_is_success", false);
                    json_event.put("kms_error_reason","未找到getDistinctId方法");
                }
            }else{
                json_event.put("kms_is_success", false);
                json_event.put("kms_error_reason","暂未获取到数数分析对象");
            }
        } catch (Exception e) {
            try{
                json_event.put("kms_is_success", false);
                json_event.put("kms_error_reason",e.toString());
            }catch(JSONException e1) {
            }
        }
        // Runs after every branch, so each call reports exactly one event with the outcome
        // gathered above.
        analyticsLogEventWithJson("kms_auth_get_ta_distinct_id",json_event.toString());
        return distinctId;
    }

    /*
     * 获取背景颜色
     * */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getBackgroundColor() {
        return AuthService.getInstance().getBackgroundColor();
    }

    /*
    * 登录界面初始化完成回调
    * */
    @ReactMethod
    public void onLoginViewInitSuccess(boolean flag){
        // Passes the script's flag for whether the login view finished initialising.
        AuthService.getInstance().initSuccessed(flag);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getFeatureCodeList() {
        return  AuthService.getInstance().getFeatureCodeList();
    }

    @ReactMethod
    public void setDeviceId(String deviceId) {
        AuthService.getInstance().setDeviceId(deviceId);
    }

    /*
    * 退出游戏
    * */
    @ReactMethod
    public void tryExitApp(){
        AuthService.getInstance().tryExitApp();
    }

    @ReactMethod
    public void showAlertDialog(ReadableMap map , Callback callback){
        // Converts the dialog settings to a Java map; the Callback is handed on so AuthService can
        // answer the script, and a React Native Callback may be invoked at most once.
        HashMap<String, Object> argument = map.toHashMap();
        AuthService.getInstance().showAlertDialog(argument,callback);
    }

    @ReactMethod
    public void analyticsLogEvent(String event){
        // Sends the plain event name to every registered analytics plugin, skipping null entries.
        Hashtable<String, InterfaceAnalytics> analyticsPlugins = AgentManger.getInstance().getAnalyticsPlugins();
        if(analyticsPlugins.size() > 0){
            for(Object key :analyticsPlugins.keySet()){
                InterfaceAnalytics analyticsPlugin = analyticsPlugins.get(key);
                if(analyticsPlugin!=null){
                    analyticsPlugin.logEvent(event);
                }
            }
        }
    }

    @ReactMethod
    public void analyticsLogEventWithJson(String event,String jsonString){
        // Forwards to each analytics plugin that reports logEventWithJsonString, choosing the
        // two-String overload by its parameter types.
        Hashtable<String, InterfaceAnalytics> analyticsPlugins = AgentManger.getInstance().getAnalyticsPlugins();
        if(analyticsPlugins.size() > 0){
            for(Object key :analyticsPlugins.keySet()){
                InterfaceAnalytics analyticsPlugin = analyticsPlugins.get(key);
                if(analyticsPlugin.isSupportFunction("logEventWithJsonString")){
                    try {
                        Method logEventWithJsonString = analyticsPlugin.getClass().getDeclaredMethod("logEventWithJsonString",String.class,String.class);
                        // Reflection failures are printed and the loop moves on, so one plugin
                        // failing does not stop the rest from receiving the event.
                        logEventWithJsonString.invoke(analyticsPlugin,event,jsonString);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @ReactMethod
    public void analyticsWithJson(String event,String eventArgu,String commonArgu){
        // Checks the same support name as analyticsLogEventWithJson but looks up the three-String
        // overload, passing event, event arguments and common arguments.
        Hashtable<String, InterfaceAnalytics> analyticsPlugins = AgentManger.getInstance().getAnalyticsPlugins();
        if(analyticsPlugins.size() > 0){
            for(Object key :analyticsPlugins.keySet()){
                InterfaceAnalytics analyticsPlugin = analyticsPlugins.get(key);
                if(analyticsPlugin.isSupportFunction("logEventWithJsonString")){
                    try {
                        // A plugin that reports support but lacks this three-parameter overload
                        // throws NoSuchMethodException, which is printed and skipped.
                        Method logEventWithJsonString = analyticsPlugin.getClass().getDeclaredMethod("logEventWithJsonString",String.class,String.class,String.class);
                        logEventWithJsonString.invoke(analyticsPlugin,event,eventArgu,commonArgu);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @ReactMethod
    public void setAnalyticsSharedProperties(ReadableMap datas){
        // The JS map is copied into a Hashtable, the type passed to setShareProperties.
        Hashtable hashtable = new Hashtable<>();
        // Hashtable rejects null values, so a property whose value is null is left out.
        datas.toHashMap().forEach((key, value) -> { if (value != null) hashtable.put(key, value); });
        AuthService.getInstance().setShareProperties(hashtable);
    }

    //获取存储目录路径
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getStorageDirectoryPath() {
        // Path comes from AuthService, unlike getFilesDir, which reads the context directly.
        return AuthService.getInstance().getStorageDirectoryPath();
    }

    @ReactMethod
    public void setRegisterTime(String registerTime) {
        // Stores the registration time string from the script in AuthService as given.
        AuthService.getInstance().setRegisterTime(registerTime);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getPlatformType() {
       // Returns the platform type string held by AuthService.
       return AuthService.getInstance().getPlatformType();
    }
}
