/*
 * Runs purchases requested by Unity and reports the outcome back as JSON. doPay hops to the UI
 * thread, then pay copies the request's non-empty values into a map and hands it to IAPService
 * with one shared callback. Only pay success and pay failure are passed to the Unity IAP method
 * from SDKWrapper; the other callback events have empty bodies.
 */
package com.brirenex.kms.bridge;

import com.brirenex.kms.iap.IAPActionCallback;
import com.brirenex.kms.iap.IAPService;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPBridgeHelper {
    private static IAPBridgeHelper mInstance;

    private static String MSG_KMS_IAP = "java_KMSIAPMessage";
    public static IAPBridgeHelper getInstance(){
        if(mInstance==null){
            mInstance = new IAPBridgeHelper();
        }
        return mInstance;
    }

    private void pay(String strPayInfo){
        try {
            HashMap<String, Object> info = new HashMap<String, Object>();

            //解析支付信息
            JSONObject jsonObject = new JSONObject(strPayInfo);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Only keys with non-empty values reach IAPService. Example:
                // {"productId":"gem_100","orderId":""} becomes the map {productId=gem_100}.
                if (jsonObject.getString(key) != null && !jsonObject.getString(key).equals("")) {
                    info.put(key, jsonObject.getString(key));
                }
            }

            // The current Unity activity is passed as the context for the purchase.
            getIAPInstance().doPay(UnityPlayer.currentActivity, callback, info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static IAPService getIAPInstance(){
        return IAPService.getInstance();
    }

    private IAPActionCallback callback = new IAPActionCallback() {

        @Override
        public void onGetSKUSuccessed(boolean payEnabled, String skuDetails) {

        }

        @Override
        public void onReplaceOrderSuccessed() {

        }

        @Override
        public void onPaySuccessed() {
            // 支付成功
            JSONObject result = new JSONObject();
            try {
                // On success, Unity receives {"isSuccess":true}.
                result.put("isSuccess", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JavaCallUnity.UnitySendMessage(SDKWrapper.getInstance().getObjectMsg(), SDKWrapper.getInstance().getIAPMsg(), result.toString());
        }

        @Override
        public void onReplaceOrderFailed(int errorID, String err) {

        }

        @Override
        public void onPayFailed(int errorID, String err) {
            // 支付失败
            JSONObject result = new JSONObject();
            try {
                // On failure, Unity receives {"isSuccess":false,"code":errorID,"msg":err}.
                result.put("isSuccess", false);
                result.put("code", errorID);
                result.put("msg", err);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JavaCallUnity.UnitySendMessage(SDKWrapper.getInstance().getObjectMsg(), SDKWrapper.getInstance().getIAPMsg(), result.toString());
        }

        @Override
        public void onGetSubscriptioResult(boolean isSucceed, List shareDatas) {

        }
    };


    /**
     * Entry point called from Unity. The instance is fetched inside run, so the first purchase
     * creates the singleton on the UI thread.
     */
    public static void doPay(final String strPayInfo){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().pay(strPayInfo);
            }
        });
    }
}
