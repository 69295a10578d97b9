/*
 * The Google Play payment plugin sends every call to the SDKWrapper singleton, which it sets up
 * with itself and the developer info when it is constructed. Results come back into payResult,
 * which logs them and passes them to IAPWrapper with this plugin as the source. Order lookups,
 * replacing an order and price queries are plain calls to that same singleton.
 */
package com.belsalix.xsdk.googleplay;

import android.app.Activity;
import android.content.Context;

import com.belsalix.xsdk.IAPWrapper;
import com.belsalix.xsdk.InterfaceIAP;
import com.belsalix.xsdk.PluginHelper;
import com.belsalix.xsdk.PluginWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * googleplay 支付插件，支付、补单和商品价格都交给 SDKWrapper
 */
public class IAPAdapter implements InterfaceIAP {
    private static final String LOG_TAG = "googleplay.IAPAdapter";

    private Activity mActivity;

    /**
     * The context must be an Activity.
     */
    public IAPAdapter(Context context) {
        mActivity = (Activity) context;
        // Passes no login callback, unlike UserAdapter, which calls the same initSDK with one;
        // PluginWrapper.init must already have loaded the developer info.
        SDKWrapper.getInstance().initSDK(mActivity, PluginWrapper.getDeveloperInfo(), this, null);
    }

    /**
     * 支付，payInfo: product_id, recharge_order_no, notify_url, user_id, consumable, newbie
     */
    @Override
    public void payForProduct(Hashtable<String, String> payInfo) {
        SDKWrapper.getInstance().payInSDK(payInfo);
    }

    /**
     * 支付结果回调
     */
    public void payResult(int code, String msg) {
        logD("payResult code: " + code + " msg: " + msg);
        // The code and message go on unchanged, so receivers tell the outcome by the code alone.
        IAPWrapper.onPayResult(this, code, msg);
    }

    @Override
    public HashMap<String, String> getOrderInfoByOrderNo(String orderNo) {
        return SDKWrapper.getInstance().getOrderInfoByOrderNo(orderNo);
    }

    /**
     * 补单
     */
    public void replaceOrder(HashMap<String, String> orderInfo) {
        SDKWrapper.getInstance().replaceOrder(orderInfo);
    }

    /**
     * 获取商品价格，结果以 code 9 回调
     */
    public void getSkuInfo(List<HashMap> skuInfo) {
        SDKWrapper.getInstance().getSkuInfo(skuInfo);
    }

    @Override
    public boolean isSupportFunction(String funcName) {
        // Uses IAPAdapter.class and not getClass(), so a subclass's extra methods never count. The
        // public payResult, replaceOrder and getSkuInfo, and Object's methods, all report as
        // supported.
        Method[] items = IAPAdapter.class.getMethods();
        for (Method item : items) {
            if (item.getName().equals(funcName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getPluginName() {
        return SDKWrapper.getInstance().getPluginName();
    }

    protected static void logD(String msg) {
        PluginHelper.logD(LOG_TAG, msg);
    }
}
