/*
 * Singleton that runs in-app purchase flows between native Android code, a React Native view and
 * the xsdk payment plugins. initIAPService must run first: it builds the MainView that owns the
 * React context, registers the xsdk callback and stores the activity, and doPay returns early
 * without it. A payment or order replacement stores the caller's IAPActionCallback in mCallback.
 * The outcome comes back later through payInKmsSuccessful or payInKmsFailed, where the
 * isReplaceOrder flag picks which callback method fires. Events for JavaScript go out through
 * IAPReactEventModule, and events set before init are held in a map until initSuccessed(true)
 * sends them.
 */
package com.brirenex.kms.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceIAP;
import com.belsalix.xsdk.PluginWrapper;
import com.brirenex.kms.core.CoreWrapper;
import com.brirenex.kms.iap.module.IAPReactEventModule;
import com.brirenex.kms.iap.module.XsdkActionCallback;
import com.brirenex.kms.iap.view.MainView;
import com.brirenex.kms.web.WebService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service for iap,handle pay and replaceOrder
 */
public class IAPService {
    /**
     * replaceOrder sets isReplaceOrder, and doPay clears it, as does delivering a replacement
     * result; it decides whether results go to the replace-order or the pay callback methods.
     */
    private boolean isInitSuccess = false,isReplaceOrder = false;
    /**
     * Pending events are keyed by name, so setEvent with a name already present replaces the
     * earlier map and only the last event per name is sent.
     */
    private HashMap <String, WritableMap> events = new HashMap <String, WritableMap>();
    //MainView
    MainView mMainView;
    //SingleObject
    static IAPService mIAPService = null;
    //CallBack
    IAPActionCallback mCallback;
    //Activity
    private Activity mActivity;
    //KMS传入的参数
    private HashMap<String,Object> kms_payInfo;
    //是否是新用户
    private boolean isNewBie =false;

    /**
     * Created with the no-argument constructor when the class is initialised, so it posts to the
     * looper of the thread that first loaded IAPService.
     */
    private static Handler handler = new Handler();

    /**
     * Creates the instance lazily on the first call; every later call returns the same object, so
     * all the state above is shared by every caller.
     */
    public static IAPService getInstance() {
        if (mIAPService == null) {
            mIAPService = new IAPService();
        }
        return mIAPService;
    }

    /**
     * 初始化IAP服务
     *
     * @param activity
     */
    public void initIAPService(Activity activity) {
        mMainView = new MainView(activity);
        mMainView.initMainView(activity);
        initXsdkActionCallback();
        mActivity = activity;
    }

    public void initXsdkActionCallback() {
        PluginWrapper.addCallback(new XsdkActionCallback());
    }

    /**
     * Called from JavaScript with the init result: true stores the flag and sends the queued
     * events, while false only stores the flag and keeps the queue.
     */
    public void initSuccessed(boolean isInitSuccessed){
        this.isInitSuccess = isInitSuccessed;
        if(isInitSuccessed){
            // Queued events are sent only when init succeeds; sendEvents then clears them.
            IAPReactEventModule.sendEvents(getCurrentReactContext(), events);
        }
    }

    /**
     * 支付
     *
     * @param activity
     * @param callback
     * @param payInfo
     */
    public void doPay(Activity activity, IAPActionCallback callback, HashMap <String, Object> payInfo) {
        // Without initIAPService there is no view and no React context, so the payment is dropped
        // and no callback fires.
        if(mMainView == null){
            return;
        }
        // The view is shown when the key is absent or holds Boolean true; a false, or the String
        // "true", skips it because equals compares against a boxed Boolean.
        if(payInfo.get("isNeedPayView") == null || payInfo.get("isNeedPayView").equals(true)) {
            mMainView.showIAPView(activity);
        }
        mActivity = activity;
        mCallback = callback;
        // Clearing the flag routes this payment's result to onPaySuccessed or onPayFailed, even
        // after an earlier replacement.
        isReplaceOrder = false;
        // Hands the order to JavaScript; the pay result returns later through payInKmsSuccessful
        // or payInKmsFailed.
        payInKms(payInfo);
    }

    /**
     * 补单
     *
     * @param channel
     * @param cpOrderNo
     * @param callback
     */
    public void replaceOrder(String channel, String cpOrderNo, IAPActionCallback callback){
        // Set before any check, so a result later delivered through payInKmsSuccessful or
        // payInKmsFailed goes to the replace-order callbacks.
        isReplaceOrder = true;
        mCallback = callback;
        String paytype = null;
        // The channel name "google" becomes the plugin key "googleplay"; any other channel is used
        // as given.
        if(channel.equals("google")){
            paytype="googleplay";
        }else{
            paytype = channel;
        }
        InterfaceIAP iapPlugin = AgentManger.getInstance().getIAPPlugin(paytype);
        // Each failure in this method is reported through onReplaceOrderFailed with code 1 and a
        // message, not thrown.
        if(iapPlugin == null){
            mCallback.onReplaceOrderFailed(1, "replaceOrder not support this channel");
            return;
        }

        HashMap orderInfo = getOrderInfoByOrderId(paytype, cpOrderNo);
        // An empty map, from an unknown plugin or one without order lookup, ends as a failure
        // instead of a call with no data.
        if(orderInfo.size() > 0){
            try{
                // getMethod finds only public methods, declared or inherited, that take exactly a
                // HashMap; a missing method or one that throws is reported with the exception
                // message.
                Method replaceOrder = iapPlugin.getClass().getMethod("replaceOrder", HashMap.class);
                replaceOrder.invoke(iapPlugin, orderInfo);
            }catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                mCallback.onReplaceOrderFailed(1, e.getMessage());
            }
        } else {
            mCallback.onReplaceOrderFailed(1, "orderInfo has not value");
        }
    }

    /**
     * Returns an empty map when no plugin matches the channel or the plugin does not report
     * support for getOrderInfoByOrderNo, so callers test size instead of null.
     */
    public HashMap<String, String> getOrderInfoByOrderId(String paytype, String cpOrderNo){
        String channel = paytype;
        if(channel.equals("google")){
            channel = "googleplay";
        }
        HashMap<String, String> orderInfo = new HashMap<>();
        InterfaceIAP iapPlugin = AgentManger.getInstance().getIAPPlugin(channel);
        if(iapPlugin!=null && iapPlugin.isSupportFunction("getOrderInfoByOrderNo")) {
            orderInfo = iapPlugin.getOrderInfoByOrderNo(cpOrderNo);
        }

        return orderInfo;
    }

    public void getSubscriptionInfo(IAPActionCallback callback, HashMap<String, String> info){
        // A null callback keeps the one already stored, so the answer reaches the earlier caller.
        if(callback != null){
            mCallback = callback;
        }
        // Copies each entry as a string into a bridge map nested under "userInfo"; the answer
        // returns through getSubscriptionCallback.
        WritableMap userInfoMap = Arguments.createMap();
        for (String key: info.keySet()) {
            userInfoMap.putString(key, info.get(key));
        }
        WritableMap data = Arguments.createMap();
        data.putMap("userInfo", userInfoMap);
        IAPReactEventModule.sendEvent(this.getCurrentReactContext(), "IAP_EVENT_HANDLE_GET_SUBSCRIPTION_INFO", data);
    }

    /**
     * 获取商品列表信息
     *
     * @param recharge_ids
     * @param channel
     */
    public void getSkuInfo(String recharge_ids, String channel) {
        WritableMap data = Arguments.createMap();
        data.putString("recharge_ids", recharge_ids);
        // The value "google" is sent as "googlepay"; other channels pass through unchanged.
        data.putString("channel", ("google".equals(channel)?"googlepay":channel));
        IAPReactEventModule.sendEvent(this.getCurrentReactContext(), "IAP_EVENT_HANDLE_GET_SKU_INFO", data);
    }

    /**
     * 通知Iap进行支付
     * @param payInfo
     */
    public void payInKms(HashMap <String, Object> payInfo){
        // Stored so that isNewBie can read the "newbie" key when JavaScript later asks the SDK to
        // pay.
        this.kms_payInfo = payInfo;
        WritableMap paymentInfo = Arguments.createMap();
        for (Map.Entry<String, Object> param : payInfo.entrySet()) {
            String key = param.getKey();
            Object value = param.getValue();

            // Values are matched by exact class, so only String, Integer, Boolean and Double are
            // kept; a Long 5L, a Float or a nested map is sent as null, just like a null value.
            if(value == null){
                paymentInfo.putNull(key);
            }else if(value.getClass().equals(String.class)){
                paymentInfo.putString(key, (String)value);
            }else if(value.getClass().equals(Integer.class)){
                paymentInfo.putInt(key, (Integer)value);
            }else if(value.getClass().equals(Boolean.class)){
                paymentInfo.putBoolean(key, (Boolean) value);
            }else if(value.getClass().equals(Double.class)){
                paymentInfo.putDouble(key, (Double) value);
            } else{
                paymentInfo.putNull(key);
            }
        }

        IAPReactEventModule.sendEvent(this.getCurrentReactContext(), "IAP_NATIVE_PAY_IN_KMS", paymentInfo);
    }
    /**
     * 判断是否是新用户
     *
     * @return boolean
     */
    public boolean isNewBie(){
        // Requires payInKms to have stored kms_payInfo first. A stored value is parsed from its
        // text: Boolean true or the string "TRUE" gives true, while null becomes "null" and gives
        // false.
        if (kms_payInfo.containsKey("newbie")){
            isNewBie = Boolean.valueOf(String.valueOf(kms_payInfo.get("newbie")));
        }else{
            try {
                // Without that key, the static isNewBie of AuthService is called through
                // reflection; on any failure the error is logged and the previous value is
                // returned.
                Class<?> authService = Class.forName("com.brirenex.kms.auth.AuthService");
                Method isNewBie = authService.getMethod("isNewBie");
                this.isNewBie = (Boolean) isNewBie.invoke(null);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                Log.d("iap", e.toString());
            }
        }
        return isNewBie;
    }

    public void skuInfoResult(List skuInfo) {
        // Passes the SKU list to every plugin that reports getSkuInfo support. getDeclaredMethod
        // sees only methods declared on the plugin's own class, and a failure is printed before
        // the loop moves to the next plugin.
        Hashtable<String,InterfaceIAP> iapPlugins = AgentManger.getInstance().getIAPPlugins();
        for (String key: iapPlugins.keySet()) {
            InterfaceIAP plugin = iapPlugins.get(key);

            if(plugin.isSupportFunction("getSkuInfo")){
                try {
                    Method getSkuInfo = plugin.getClass().getDeclaredMethod("getSkuInfo", List.class);
                    getSkuInfo.invoke(plugin, skuInfo);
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

    public void getSkuCallback(String skuResult) {
        // A result that arrives with no stored callback is dropped.
        if (mCallback != null) {
            mCallback.onGetSKUSuccessed(true, skuResult);
        }
    }

    public void getSubscriptionCallback(Boolean  subData, List subscriptions) {
        if (mCallback != null) {
            mCallback.onGetSubscriptioResult(subData, subscriptions);
        }
    }

    public void setIAPCallback(IAPActionCallback callback) {
        mCallback = callback;
    }

    /**
     * The flag is cleared after a replacement result but not after a pay result, since doPay
     * clears it when the next payment starts.
     */
    public void payInKmsSuccessful() {
        if (mCallback == null) {
            isReplaceOrder = false;
            return;
        }
        if(isReplaceOrder) {
            mCallback.onReplaceOrderSuccessed();
            isReplaceOrder = false;
        } else {
            mCallback.onPaySuccessed();
        }
    }

    public void payInKmsFailed(HashMap map){
        // The bridge delivers numbers as Double, so "Ret" is unboxed as double and cast; for
        // example, 2.0 gives 2. The map must carry a numeric "Ret".
        int ret = (int) (double) map.get("Ret");
        String msg = (String) map.get("Message");
        if (mCallback == null) {
            isReplaceOrder = false;
            return;
        }
        if(isReplaceOrder) {
            mCallback.onReplaceOrderFailed(ret, msg);
            isReplaceOrder = false;
        } else {
            mCallback.onPayFailed(ret, msg);
        }
    }

    /**
     * 在WebView中打开支付页面
     */
    public void payInWebView(String url) {
        // The web box is shown on the UI thread, because this is reached from the bridge's module
        // thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebService.getInstance().showWebBox(mActivity, url);
            }
        });
    }

    /**
     * 关闭IAPView
     */
    public void tryCloseIAPView(){
        // The close is posted to the static handler from a worker thread, so
        // MainView.tryCloseIAPView runs on the handler's looper, not on the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    mMainView.tryCloseIAPView();
                    }
                });
            }
        }).start();
    }

    /**
     * Null until initIAPService has built the view.
     */
    public ReactContext getCurrentReactContext(){
        if(mMainView == null){
            return null;
        }

        return mMainView.getCurrentReactContext();
    }

    /**
     * 获取初始化结果
     * */
    public boolean isInitSuccess(){
        return isInitSuccess;
    }

    /**
     * @param eventsName, event
     *
     * **/
    public void setEvent(String eventsName, WritableMap event){
        this.events.put(eventsName, event);
    }

    public void clearEvents(){
        this.events.clear();
    }

    public void showAlertDialog(HashMap map, final Callback callback){
        // Builds the dialog on the stored activity. The title, the message and each button are
        // added only when their text is non-empty, so an empty map gives a dialog with no buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        String title = (String) map.get("title");
        if(title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        String message = (String)map.get("msg");
        if(message != null && !message.isEmpty()) {
            builder.setMessage(message);
        }

        // One listener serves all buttons, and it passes back "buttonClicked" with the
        // DialogInterface constant: -1 for positive, -2 for negative, -3 for neutral.
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.invoke("buttonClicked", which);
            }
        };

        String buttonPositive = (String)map.get("buttonPositive");
        if(buttonPositive != null && !buttonPositive.isEmpty()) {
            builder.setPositiveButton(buttonPositive, clickListener);
        }
        String buttonNegative = (String)map.get("buttonNegative");
        if(buttonNegative != null && !buttonNegative.isEmpty()) {
            builder.setNegativeButton(buttonNegative, clickListener);
        }
        String buttonNeutral = (String)map.get("buttonNeutral");
        if(buttonNeutral != null && !buttonNeutral.isEmpty()) {
            builder.setNeutralButton(buttonNeutral, clickListener);
        }

        AlertDialog alertDialog = builder.create();
        // Outside taps do not close the dialog, so it ends only through a button or the back key.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
           @Override
           public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
               // The back key finishes the activity and dismisses the dialog; returning false
               // still lets the dialog handle the key.
               if (keyCode == KeyEvent.KEYCODE_BACK) {
                   mActivity.finish();
                   dialog.dismiss();
               }
               return false;
           }
        });
        alertDialog.show();
    }

    public WritableMap getKmsConfig(){
        WritableMap kmsConfig = Arguments.createMap();
        HashMap config = CoreWrapper.getKmsConfig();
        if(config != null && config.size() > 0){
            for (Object key: config.keySet()) {
                // Each value becomes text by concatenation, so 5 becomes "5" and a null value
                // becomes "null".
                kmsConfig.putString((String) key, config.get(key)+"");
            }
        }
        return kmsConfig;
    }

    public WritableMap getParams(){
        WritableMap params = Arguments.createMap();
        JSONObject moduleParams = CoreWrapper.getModuleParams("iap");
        // Without iap module parameters an empty map is returned, not null.
        if(moduleParams == null){
            return  params;
        }

        Iterator<String> iterator = moduleParams.keys();
        while (iterator.hasNext()) {
            try {
                String key = iterator.next();
                // A key whose value cannot be read as a string is printed and skipped, and the
                // other keys still go through.
                String value = moduleParams.getString(key);
                params.putString(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return  params;
    }
}
