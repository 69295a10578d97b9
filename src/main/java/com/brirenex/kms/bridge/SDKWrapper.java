/*
 * Holds the Unity message target names that the bridge helpers read, and starts and drives the
 * native modules. initSDK initializes CoreWrapper modules, then PluginWrapper, then loads
 * AgentManger's plugins. It then records app info and reports the device's CPU bit width as a
 * shared analytics property. The lifecycle methods forward each event to CoreWrapper,
 * PluginWrapper and, for most events, AdService, in that order. getAppVersion formats the app info
 * that initSDK collected.
 */
package com.brirenex.kms.bridge;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.belsalix.module.util.deviceinfo;
import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.PluginWrapper;
import com.brirenex.kms.ads.AdService;
import com.brirenex.kms.core.CoreWrapper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Hashtable;

import org.json.JSONObject;

public class SDKWrapper {

    /**
     * getInstance creates this lazily. Every getter below reads this single instance, so a setter
     * changes the name for all later messages.
     */
    public static SDKWrapper mInstance;

    /**
     * MSG_OBJECT is the Unity object name passed as the first argument to UnitySendMessage; the
     * fields after it are the per-module method names called on that object.
     */
    private String MSG_OBJECT = "GameManager";
    private String MSG_KMS_OAUTH = "java_KMSOAuthMessage";
    private String MSG_XSDK_ADS = "java_XSDKADSMessage";
    private String MSG_KMS_IAP = "java_KMSIAPMessage";
    private String MSG_XSDK_REMOTE = "java_XSDKRemoteMessage";
    private String MSG_KMS_APPManager = "java_KMSAPPManagerMessage";
    private boolean isDebug = false;
    /**
     * Filled by initSDK and read by getAppVersion. Hashtable rejects null values, so a null
     * versionName makes put throw, and the catch skips the rest of the try block.
     */
    private Hashtable<String, String> appInfo = new Hashtable<>();

    public static SDKWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new SDKWrapper();
        }
        return mInstance;
    }



    public void setObjectMsg(String msg_Object){
        MSG_OBJECT = msg_Object;
    }

    public String getObjectMsg(){
        return MSG_OBJECT;
    }
    public void setOAuthMsg(String msg_OAuth){
        MSG_KMS_OAUTH = msg_OAuth;
    }

    public String getOAuthMsg(){
        return MSG_KMS_OAUTH;
    }

    public void setAdsMsg(String msg_Ads){
        MSG_XSDK_ADS = msg_Ads;
    }
    public String getAdsMsg(){
        return MSG_XSDK_ADS;
    }

    public void setIAPMsg(String msg_IAP){
        MSG_KMS_IAP = msg_IAP;
    }
    public String getIAPMsg(){
        return MSG_KMS_IAP;
    }

    public void setAppManagerMsg(String msg_AppManager){
        MSG_KMS_APPManager = msg_AppManager;
    }
    public String getAppManagerMsg(){
        return MSG_KMS_APPManager;
    }

    public void setRemoteMsg(String msg_Remote){
        MSG_XSDK_REMOTE = msg_Remote;
    }
    public String getRemoteMsg(){
        return MSG_XSDK_REMOTE;
    }

    public void setDebug(boolean isdebug){ isDebug = isdebug; }

    public boolean getDebug(){ return isDebug; }

    public void initSDK(UnityPlayerActivity activity) {

        // Modules start and plugins load here, and RemoteBridgeHelper and UserBridgeHelper look
        // plugins up from AgentManger, so call initSDK before those bridges are used.
        CoreWrapper.initAllModules(activity);
        PluginWrapper.init(activity);
        AgentManger am = AgentManger.getInstance();
        am.loadAllPlugins();

        try {
            // The package data comes from UnityPlayer.currentActivity, not from the activity
            // argument.
            PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            // labelRes is 0 when the label is not a string resource, and getString then throws.
            // The catch then skips every later step, so no shared property is sent.
            String nonLocalizedLabel = UnityPlayer.currentActivity.getResources().getString(labelRes);
            appInfo.put("appName", nonLocalizedLabel);
            appInfo.put("versionName", packageInfo.versionName);
            appInfo.put("versionCode", "" + packageInfo.versionCode);
            appInfo.put("packageName", packageInfo.packageName);

            String cpuInfo = deviceinfo.getCPUAbi();

            //only 64 or 32
            JSONObject eventParam;
            Hashtable<String, Integer> dicCPU = new Hashtable<>();
            dicCPU.put("arm64-v8a", 64);
            dicCPU.put("x86_64", 64);
            dicCPU.put("armeabi-v7a", 32);
            dicCPU.put("armeabi", 32);
            dicCPU.put("x86", 32);

            // getCPUAbi's result is split on commas, and the largest bit width among the known
            // ABIs wins. For "arm64-v8a,armeabi-v7a", the values 64 and 32 give maxCPU 64, which
            // is sent as "64".
            String[] abis = cpuInfo.split(",");
            int maxCPU = 0;
            for(int i = 0; i < abis.length; i++){
                if(dicCPU.containsKey(abis[i])) {
                    if (maxCPU < dicCPU.get(abis[i])) {
                        maxCPU = dicCPU.get(abis[i]);
                    }
                }
            }

            eventParam = new JSONObject();
            // If no listed ABI matched, maxCPU stays 0 and the raw ABI string is sent instead.
            if(maxCPU > 0){
                eventParam.put("system_digits", String.valueOf(maxCPU));
            }else {
                eventParam.put("system_digits", cpuInfo);
            }

            JSONObject wrapper = new JSONObject();
            wrapper.put("xsdkName", "");
            // eventParam is stored as serialized text inside wrapper, so the eventParam field that
            // setSharedProperties receives is itself JSON text.
            wrapper.put("eventParam", eventParam.toString());

            AnalyticsBridgeHelper.setSharedProperties(wrapper.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each lifecycle event reaches CoreWrapper first, then PluginWrapper, then AdService.
     */
    public void onResume() {
        CoreWrapper.onResume();
        PluginWrapper.onResume();
        AdService.getInstance().onResume();
    }

    public void onRestart() {
        CoreWrapper.onRestart();
        PluginWrapper.onRestart();
        AdService.getInstance().onRestart();
    }

    public void onPause() {
        CoreWrapper.onPause();
        PluginWrapper.onPause();
        AdService.getInstance().onPause();
    }

    public void onDestroy() {
        CoreWrapper.onDestroy();
        PluginWrapper.onDestroy();
        AdService.getInstance().onDestroy();
    }

    public void onStop() {
        CoreWrapper.onStop();
        PluginWrapper.onStop();
        AdService.getInstance().onStop();
    }

    /**
     * Activity results and new intents go to CoreWrapper and PluginWrapper only; AdService does
     * not receive them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CoreWrapper.onActivityResult(requestCode,  resultCode,  data);
        PluginWrapper.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){

    }

    public void onNewIntent(Intent intent) {
        CoreWrapper.onNewIntent(intent);
        PluginWrapper.onNewIntent(intent);
    }


    /**
     * With versionName "1.2.0" and versionCode "15", this returns "1.2.0(15)". Without a
     * versionName it returns "" even if versionCode exists, so it also returns "" before initSDK
     * fills appInfo.
     */
    public String getAppVersion()
    {
        String versionInfo = "";
        if(appInfo.containsKey("versionName"))
        {
            versionInfo += appInfo.get("versionName");
            if(appInfo.containsKey("versionCode"))
            {
                versionInfo += "("+appInfo.get("versionCode")+")";
            }

        }
        return versionInfo;
    }

}
