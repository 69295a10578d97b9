/*
 * Splits a rewarded video into two calls on the shared RewardVideoWrapper. preloadAds hands it the
 * activity, this adapter, the config and the debug flag; showAds only asks it to show and ignores
 * the type and config it is given.
 */
package com.belsalix.xsdk.admob.rewardvideo;

import android.content.Context;

import com.belsalix.xsdk.admob.AdmobAdapter;

import java.util.Hashtable;

/**
 * 激励视频广告，preloadAds加载、showAds展示，交给RewardVideoWrapper
 */
public class RewardVideoAdapter extends AdmobAdapter {
    public RewardVideoAdapter(Context context) {
        super(context);
    }

    @Override
    public void showAds(int adsType, Hashtable<String, String> config) {
        RewardVideoWrapper.getInstance().showReward();
    }

    @Override
    public void preloadAds(int adsType, Hashtable<String, String> config) {
        RewardVideoWrapper.getInstance().initRewardSDK(mActivity, this, config, isDebug);
    }
}
