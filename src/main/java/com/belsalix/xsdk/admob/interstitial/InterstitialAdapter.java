/*
 * Splits an interstitial into two calls on the shared InterstitialWrapper. preloadAds hands it the
 * activity, this adapter, the config and the debug flag; showAds only asks it to show and ignores
 * the type and config it is given.
 */
package com.belsalix.xsdk.admob.interstitial;

import android.content.Context;

import com.belsalix.xsdk.admob.AdmobAdapter;

import java.util.Hashtable;

/**
 * 插屏广告，preloadAds加载、showAds展示，交给InterstitialWrapper
 */
public class InterstitialAdapter extends AdmobAdapter {
    public InterstitialAdapter(Context context) {
        super(context);
    }

    @Override
    public void showAds(int adsType, Hashtable<String, String> config) {
        InterstitialWrapper.getInstance().showInterstitial();
    }

    @Override
    public void preloadAds(int adsType, Hashtable<String, String> config) {
        InterstitialWrapper.getInstance().initInterSDK(mActivity, this, config, isDebug);
    }
}
