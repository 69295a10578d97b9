/*
 * What an ad plugin exposes: developer configuration, showing, preloading and hiding ads by type
 * number, and id and version queries. Results come back through AdsWrapper.onAdsResult.
 */
package com.belsalix.xsdk;

import java.util.Hashtable;

/**
 * An ad plugin. adsType: 1 splash, 2 banner, 3 interstitial, 7 reward video.
 */
public interface InterfaceAds {
    void configDeveloperInfo(Hashtable<String, String> devInfo);

    void showAds(int adsType);

    void showAds(int adsType, Hashtable<String, String> config);

    void preloadAds(int adsType, Hashtable<String, String> config);

    void hideAds();

    void hideAds(String adInstanceId);

    void destroyAds();

    void setDebugMode(boolean debug);

    boolean isSupportFunction(String funcName);

    String getId();

    void setId(String id);

    String getSDKVersion();

    String getPluginVersion();

    String getPluginName();
}
