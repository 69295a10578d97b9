/*
 * Base class for the Admob ad-type adapters. It keeps the Activity, a debug flag and the instance
 * id, gives every InterfaceAds call an empty default, and reports results to the xsdk AdsWrapper
 * with this adapter as the source. Subclasses override only the show, preload or hide calls their
 * ad type uses.
 */
package com.belsalix.xsdk.admob;

import android.app.Activity;
import android.content.Context;

import com.belsalix.xsdk.InterfaceAds;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * 单个广告实例的adapter共用部分：保存AdsAdapter设置的实例id，结果按这个id上报
 */
public abstract class AdmobAdapter implements InterfaceAds {
    protected Activity mActivity;
    protected boolean isDebug = false;
    /**
     * Empty until setId. XsdkAdCallback reads it through getId as the instance id of every result.
     */
    String mId = "";

    protected AdmobAdapter(Context context) {
        // A non-Activity context throws ClassCastException here.
        mActivity = (Activity) context;
    }

    @Override
    public void configDeveloperInfo(Hashtable<String, String> devInfo) {
    }

    @Override
    public void showAds(int adsType) {
    }

    @Override
    public void showAds(int adsType, Hashtable<String, String> config) {
    }

    @Override
    public void preloadAds(int adsType, Hashtable<String, String> config) {
    }

    @Override
    public void hideAds() {
    }

    @Override
    public void hideAds(String adInstanceId) {
    }

    @Override
    public void destroyAds() {
    }

    @Override
    public void setDebugMode(boolean debug) {
        isDebug = debug;
    }

    @Override
    public boolean isSupportFunction(String funcName) {
        // getMethods lists every public method, inherited ones included. So "showAds", "setId" or
        // even "toString" return true whether or not a subclass overrides them.
        for (Method item : getClass().getMethods()) {
            if (item.getName().equals(funcName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String id) {
        mId = id;
    }

    @Override
    public String getSDKVersion() {
        return "20.5.0";
    }

    @Override
    public String getPluginVersion() {
        return "0.1.0.5";
    }

    @Override
    public String getPluginName() {
        return "Admob";
    }

    public void onAdsResult(int code, String msg) {
        // Written with the full name because this package has its own AdsWrapper class with the
        // same simple name.
        com.belsalix.xsdk.AdsWrapper.onAdsResult(this, code, msg);
    }
}
