/*
 * Routes ad requests from the shared ads interface to per-instance adapters for splash, banner,
 * interstitial and rewarded video. Each adapter is keyed by the config's instanceId, or by a fixed
 * name per type when none is given. Construction reads developer info and posts the SDK
 * initialisation onto the main thread. Splash and banner adapters are created lazily on their
 * first show. Interstitial and rewarded adapters are created only by preloadAds, so showing either
 * before preloading reports a not-loaded result. Results flow back through onAdsResult to the
 * xsdk-level AdsWrapper, tagged with this adapter.
 */
package com.belsalix.xsdk.admob;

import android.app.Activity;
import android.content.Context;

import com.belsalix.xsdk.InterfaceAds;
import com.belsalix.xsdk.PluginWrapper;
import com.belsalix.xsdk.admob.banner.BannerAdapter;
import com.belsalix.xsdk.admob.interstitial.InterstitialAdapter;
import com.belsalix.xsdk.admob.rewardvideo.RewardVideoAdapter;
import com.belsalix.xsdk.admob.splash.SplashAdapter;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * 广告adapter
 */
public class AdsAdapter implements InterfaceAds {
    /**
     * Holds this same object so the main-thread runnable in configDeveloperInfo and onAdsResult
     * can pass it as the reporting adapter.
     */
    private  AdsAdapter mInstance;
    private Activity mActivity;
    /**
     * Copied into a child adapter only when that adapter is created, so changing it later does not
     * reach adapters already in adsMap.
     */
    boolean isDebug = false;

    /**
     * One adapter per instance key. A key keeps its first adapter, so a later call that reuses the
     * key for another ad type gets the existing adapter of the first type.
     */
    HashMap<String, InterfaceAds> adsMap = new HashMap<>();


    public AdsAdapter(Context context) {
        // The cast throws ClassCastException if the context is not an Activity; the child adapters
        // and the SDK init both receive the Activity.
        mActivity = (Activity) context;
        mInstance = this;
        // Initialisation is queued as part of construction, using whatever developer info the
        // wrapper holds at that moment.
        Hashtable<String, String> hashtable = PluginWrapper.getDeveloperInfo();
        configDeveloperInfo(hashtable);
    }


    @Override
    public void configDeveloperInfo(final Hashtable<String, String> hashtable) {
        // Init is posted to the main thread. The unqualified AdsWrapper here resolves to the class
        // in this package, not the xsdk one that onAdsResult uses.
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AdsWrapper.getInstance().initSDK(mActivity, mInstance,hashtable);
            }
        });
    }

    @Override
    public void destroyAds() {
    }

    @Override
    public void showAds( int adsType) {
    }
    @Override
    public void showAds( int adsType, Hashtable<String, String> config) {
        // Any ad type other than 1, 2, 3 or 7 is ignored without a result.
        switch (adsType){
            case 1:// splash
                // The key is the instanceId if one is given, otherwise a fixed name per type; for
                // example, no instanceId gives the key "splash".
                String splashId = "";
                if (config.get("instanceId") != null) {
                    splashId = config.get("instanceId");
                }else {
                    splashId = "splash";
                }
                // The first show for a key creates the adapter, passes it the current debug flag
                // and sets the key as its id. Later shows reuse that adapter.
                if (adsMap.get(splashId) == null) {
                    InterfaceAds adScreen = new SplashAdapter(mActivity);
                    adScreen.setDebugMode(isDebug);
                    adsMap.put(splashId, adScreen);
                    adsMap.get(splashId).setId(splashId);
                }
                adsMap.get(splashId).showAds(adsType, config);
                break;
            case 2:// banner
                // Only bannerId, bannerposition and the notch height from this package's wrapper
                // are forwarded; other config entries, instanceId included, are not passed to the
                // banner.
                String bannerId  = config.get("bannerId");
                // Defaults to "0" when the config has no bannerposition key.
                String bannerposition  = "0";
                if (config.containsKey("bannerposition")) {
                    bannerposition = config.get("bannerposition");
                }
                String bannerKey = "";
                if (config.get("instanceId") != null) {
                    bannerKey = config.get("instanceId");
                }else {
                    bannerKey = "banner";
                }
                if (adsMap.get(bannerKey) == null) {
                    InterfaceAds adScreen = new BannerAdapter(mActivity);
                    adScreen.setDebugMode(isDebug);
                    adsMap.put(bannerKey, adScreen);
                    adsMap.get(bannerKey).setId(bannerKey);
                }
                Hashtable<String, String> bannerConfig = new Hashtable<>();
                // Hashtable rejects null values; a missing bannerId is reported by the banner itself
                if (bannerId != null) {
                    bannerConfig.put("bannerId", bannerId);
                }
                bannerConfig.put("bannerposition", bannerposition);
                bannerConfig.put("notchheight", String.valueOf(AdsWrapper.getInstance().notchheight));
                adsMap.get(bannerKey).showAds(adsType,bannerConfig);
                break;
            case 3:// interstitial
                String intId = "";
                if (config.get("instanceId") != null) {
                    intId = config.get("instanceId");
                }else {
                    intId = "interstitial";
                }
                // Interstitials are never created here. Without an earlier preloadAds for the same
                // key, the call reports code 24 and shows a message in debug mode.
                if (adsMap.get(intId) != null) {
                    adsMap.get(intId).showAds(3,config);
                }else {
                    onAdsResult(24,"InterstitialAds is not loaded");
                    AdsWrapper.getInstance().showMsg("InterstitialAds is not loaded", isDebug);
                }
                break;
            case 7:// reward video
                String rewardId = "";
                if (config.get("instanceId") != null) {
                    rewardId = config.get("instanceId");
                }else {
                    rewardId = "rewardVideo";
                }
                // As with interstitials, only a preloaded key can show; otherwise code 33 is
                // reported.
                if (adsMap.get(rewardId) != null) {
                    adsMap.get(rewardId).showAds(7,config);
                }else {
                    onAdsResult(33,"RewardAds is not loaded");
                    AdsWrapper.getInstance().showMsg("RewardAds is not loaded", isDebug);
                }
                break;
        }
    }
    @Override
    public void hideAds() {
        // Hides every adapter in the map, whatever its type.
        for (String key: adsMap.keySet()){
            InterfaceAds ads = adsMap.get(key);
            ads.hideAds();
        }
    }

    @Override
    public void preloadAds( int adsType,Hashtable<String, String> config) {
        // Only types 3 and 7 preload; others are ignored. The adapter for the key is created if
        // missing and then asked to load on every call, so repeated preloads reuse one adapter.
        switch (adsType){
            case 3:// interstitial
                String intId = "";
                if (config.get("instanceId") != null) {
                    intId = config.get("instanceId");
                }else {
                    intId = "interstitial";
                }
                if (adsMap.get(intId) == null) {
                    InterfaceAds ads = new InterstitialAdapter(mActivity);
                    ads.setDebugMode(isDebug);
                    adsMap.put(intId, ads);
                    adsMap.get(intId).setId(intId);
                }
                adsMap.get(intId).preloadAds(3,config);
                break;
            case 7:// reward video
                String reward = "";
                if (config.get("instanceId") != null) {
                    reward = config.get("instanceId");
                }else {
                    reward = "rewardVideo";
                }
                if (adsMap.get(reward) == null) {
                    InterfaceAds ads = new RewardVideoAdapter(mActivity);
                    ads.setDebugMode(isDebug);
                    adsMap.put(reward, ads);
                    adsMap.get(reward).setId(reward);
                }
                adsMap.get(reward).preloadAds(7,config);
                break;
        }
    }
    @Override
    public void hideAds(String adInstance_id) {
        // An id with no adapter is ignored.
        if (adsMap.get(adInstance_id) != null) {
            InterfaceAds ads = adsMap.get(adInstance_id);
            ads.hideAds();
        }
    }
    /**
     * 设置调试模式
     */
    @Override
    public void setDebugMode(boolean debug) {
        isDebug = debug;
    }

    /**
     * 判断本类是否有名为funcName的公共方法。
     *
     * @param funcName 方法名
     * @return 存在同名公共方法时返回true
     */
    @Override
    public boolean isSupportFunction(String funcName) {
        // getMethods includes inherited public methods, so names such as "toString" also return
        // true, and overloads such as the two showAds match by name alone.
        Method[] items = AdsAdapter.class.getMethods();
        for (Method item : items) {
            if (item.getName().equals(funcName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取渠道id
     */
    @Override
    public String getId() {
        // Fixed channel name. setId below ignores its argument, so this never changes.
        return "Admob";
    }

    @Override
    public void setId(String id) {

    }
    /**
     * SDK版本号
     */
    @Override
    public String getSDKVersion(){
        return "20.5.0";
    }

    /**
     * 插件版本号
     */
    @Override
    public String getPluginVersion() {
       return "0.1.0.5";
    }
    @Override
    public String getPluginName(){
        return "Admob";
    }
    public void onAdsResult(int code, String msg) {
        // Reports through the xsdk-level AdsWrapper, with this adapter as the source.
        com.belsalix.xsdk.AdsWrapper.onAdsResult(mInstance, code, msg);
    }
}
