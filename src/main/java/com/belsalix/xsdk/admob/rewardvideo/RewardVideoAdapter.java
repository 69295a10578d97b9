package com.belsalix.xsdk.admob.rewardvideo;

import android.app.Activity;
import android.content.Context;

import com.belsalix.xsdk.InterfaceAds;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * 激励视频广告，preloadAds加载、showAds展示，交给RewardVideoWrapper
 */
public class RewardVideoAdapter implements InterfaceAds {
    private Activity mActivity;
    boolean isDebug = false;
    /**
     * AdsAdapter中的广告实例key，结果按这个id上报
     */
    String mId = "";

    public RewardVideoAdapter(Context context) {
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
        RewardVideoWrapper.getInstance().showReward();
    }

    @Override
    public void preloadAds(int adsType, Hashtable<String, String> config) {
        RewardVideoWrapper.getInstance().initRewardSDK(mActivity, this, config, isDebug);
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
        Method[] items = RewardVideoAdapter.class.getMethods();
        for (Method item : items) {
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
        com.belsalix.xsdk.AdsWrapper.onAdsResult(this, code, msg);
    }
}
