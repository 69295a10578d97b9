/*
 * React Native bridge module registered as "IAPReactJavaModule" that lets JavaScript drive
 * purchases, dialogs and analytics on the native side. Init, dialog, pay-result and subscription
 * calls are forwarded to the IAPService singleton. Payment and analytics calls go straight to xsdk
 * plugins looked up through AgentManger. JavaScript starts a payment with payInSDK and reports its
 * outcome through onKMSPaySuccess or onKMSPayFailed, which IAPService routes to the stored
 * callback. Methods marked isBlockingSynchronousMethod return values directly and block the
 * JavaScript thread until they finish.
 */
package com.brirenex.kms.iap.module;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceAnalytics;
import com.belsalix.xsdk.InterfaceIAP;
import com.brirenex.kms.iap.IAPService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPReactJavaModule extends ReactContextBaseJavaModule {
    private Context context;
    private HashMap userInfoMap;

    public IAPReactJavaModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name through NativeModules.
        return "IAPReactJavaModule";
    }

    @ReactMethod
    public void tryCloseIAPView(){
        IAPService.getInstance().tryCloseIAPView();
    }

    @ReactMethod
    public void onKMSIAPInitSuccess(boolean isInitSuccess){
        // A true value also sends the events IAPService queued before init.
        IAPService.getInstance().initSuccessed(isInitSuccess);
    }


    @ReactMethod
    public void showAlertDialog(ReadableMap readableMap, final Callback callback){
        // Title, message and button texts must be String values under "title", "msg" and the
        // button keys; the callback receives "buttonClicked" and the button constant.
        HashMap map = readableMap.toHashMap();
        IAPService.getInstance().showAlertDialog(map ,callback);
    }
    /**
     * get PayInfo from xsdk
     *
     * */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableArray getPaymentInfo(){
        // Returns the keys of the registered IAP plugins, which are the pay types payInSDK
        // accepts; their order follows Hashtable iteration.
        Hashtable<String,InterfaceIAP> iapPlugins = AgentManger.getInstance().getIAPPlugins();
        WritableArray payArray = Arguments.createArray();

        for (String key: iapPlugins.keySet()) {
            payArray.pushString(key);
        }

        return payArray;
    }


    @ReactMethod(isBlockingSynchronousMethod = true)
    public  String getSystemTime(){
        String time = "";
        try {
            // 默认时区为GMT+8
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"), Locale.CHINESE);
            Calendar calendarLocal = Calendar.getInstance();
            calendarLocal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
            calendarLocal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
            calendarLocal.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
            calendarLocal.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
            calendarLocal.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
            calendarLocal.set(Calendar.SECOND, calendar.get(Calendar.SECOND));

            Date d = calendarLocal.getTime();

            SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            time = dateFormatLocal.format(d);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return time;
    }

    @ReactMethod
    public void skuResult(boolean result, ReadableArray data){
        // A false result passes an empty list, so the plugins are still called.
        List skuInfos = new LinkedList<HashMap <String, String>>();
        if(result){
            skuInfos = data.toArrayList();
        }
        IAPService.getInstance().skuInfoResult(skuInfos);
    }

    @ReactMethod
    public void subscriptioResult(boolean result, ReadableArray data, String msg){
        // The result flag and list go to the stored callback, and a false result carries an empty
        // list.
        List subscriptions = new LinkedList<HashMap <String, String>>();
        if(result){
            subscriptions = data.toArrayList();
        }
        IAPService.getInstance().getSubscriptionCallback(result, subscriptions);
    }

    /**
     * payInSdk
     *
     * */
    @ReactMethod
    public void payInSDK(String paytype, ReadableMap paymentInfo){
        HashMap payInfo = paymentInfo.toHashMap();
        // An unknown pay type ends the call with no callback and no event.
        InterfaceIAP iapPlugin = AgentManger.getInstance().getIAPPlugin(paytype);
        if(iapPlugin == null){
            return;
        }

        // A non-empty payUrl sends the user to a web page instead of the SDK plugin.
        if(payInfo.containsKey("payUrl") && !String.valueOf(payInfo.get("payUrl")).equals("")){
            IAPService.getInstance().payInWebView(String.valueOf(payInfo.get("payUrl")));
        }else{
            Hashtable paymentPayInfo = new Hashtable();
            for (Object o : payInfo.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                // Every value is sent as text, for example 1.0 becomes "1.0" and a nested map
                // becomes its toString form. A null value is left out, as Hashtable holds none.
                if (entry.getValue() != null) {
                    paymentPayInfo.put(entry.getKey(), entry.getValue().toString());
                }
            }
            // The newbie flag comes from the kms_payInfo stored by the last doPay, and it
            // overwrites any "newbie" key in this payload.
            boolean isNewBie = IAPService.getInstance().isNewBie();
            paymentPayInfo.put("newbie", String.valueOf(isNewBie));
            iapPlugin.payForProduct(paymentPayInfo);
        }
    }

    @ReactMethod
    public void onKMSPaySuccess(){
        IAPService.getInstance().payInKmsSuccessful();
    }

    @ReactMethod
    public void onKMSPayFailed(ReadableMap result){
        // The map must carry a numeric "Ret" and a String "Message", because IAPService casts
        // both.
        HashMap map = result.toHashMap();
        IAPService.getInstance().payInKmsFailed(map);
    }

    @ReactMethod
    public void onGetErrorOrderList(String orderList) {

    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getModuleParams(){
        return IAPService.getInstance().getParams();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getKmsConfig(){
        // Every config value arrives as a string.
        return IAPService.getInstance().getKmsConfig();
    }


    /**
     * 第三方日志
     *
     * @param eventName
     * @param params
     */
    @ReactMethod
    public void analyticsLogEventWithJson(String eventName, String params) {
        // Each analytics plugin that reports logEventWithJsonString support gets the event name
        // and JSON text. getDeclaredMethod finds only methods declared on the plugin class itself,
        // and a failure for one plugin is printed without stopping the others.
        Hashtable<String, InterfaceAnalytics> analyticsPlugins = AgentManger.getInstance().getAnalyticsPlugins();
        if (analyticsPlugins.size() > 0) {
            for (Object key : analyticsPlugins.keySet()) {
                InterfaceAnalytics plugin = analyticsPlugins.get(key);

                if (plugin.isSupportFunction("logEventWithJsonString")) {
                    try {
                        Method m = plugin.getClass().getDeclaredMethod("logEventWithJsonString", String.class, String.class);
                        m.invoke(plugin, eventName, params);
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
    public void setUserProperties(String eventName, String params) {
        Hashtable<String, InterfaceAnalytics> analyticsPlugins = AgentManger.getInstance().getAnalyticsPlugins();
        if (analyticsPlugins.size() > 0) {
            for (Object key : analyticsPlugins.keySet()) {
                InterfaceAnalytics plugin = analyticsPlugins.get(key);
                if (plugin.isSupportFunction("setUserProperties")) {
                    try {
                        // The JSON is parsed again for each supporting plugin into a Hashtable of
                        // raw values, so numbers stay numbers and nested objects stay JSONObject.
                        // Invalid JSON is printed, and that plugin gets no call.
                        JSONObject jsonParams = new JSONObject(params);
                        Iterator it = jsonParams.keys();
                        Hashtable map = new Hashtable();
                        while (it.hasNext()) {
                            String k = it.next().toString();
                            Object value = jsonParams.get(k);
                            map.put(k, value);
                        }
                        Method m = plugin.getClass().getDeclaredMethod("setUserProperties", String.class, Hashtable.class);
                        m.invoke(plugin, eventName, map);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 第三方日志（附带用户信息）
     *
     * @param eventName
     * @param params
     * @param userInfo
     */
    @ReactMethod
    public void analyticsWithJson(String eventName, String params, String userInfo) {
        Hashtable<String, InterfaceAnalytics> analyticsPlugins = AgentManger.getInstance().getAnalyticsPlugins();
        if (analyticsPlugins.size() > 0) {
            for (Object key : analyticsPlugins.keySet()) {
                InterfaceAnalytics plugin = analyticsPlugins.get(key);

                if (plugin.isSupportFunction("logEventWithJsonString")) {
                    try {
                        // The support check uses the name only, while the lookup needs an overload
                        // taking three Strings; for a plugin without one, the error is printed and
                        // that plugin gets no event.
                        Method m = plugin.getClass().getDeclaredMethod("logEventWithJsonString", String.class, String.class, String.class);
                        m.invoke(plugin, eventName, params, userInfo);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
