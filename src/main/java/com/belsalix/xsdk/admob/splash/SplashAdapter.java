/*
 * Splash ads have no preload step: showAds alone hands the activity, this adapter, the config and
 * the debug flag to the shared SplashWrapper.
 */
package com.belsalix.xsdk.admob.splash;

import android.content.Context;

import com.belsalix.xsdk.admob.AdmobAdapter;

import java.util.Hashtable;

/**
 * 开屏广告，showAds交给SplashWrapper打开开屏Activity
 */
public class SplashAdapter extends AdmobAdapter {
    public SplashAdapter(Context context) {
        super(context);
    }

    @Override
    public void showAds(int adsType, Hashtable<String, String> config) {
        SplashWrapper.getInstance().initSplashSDK(mActivity, this, config, isDebug);
    }
}
