/*
 * Loads and shows one interstitial ad at a time through the Google Mobile Ads SDK, using a single
 * shared instance. initInterSDK picks the ad unit id, derives an instance id and starts the first
 * load. A successful load stores the ad and attaches two things: a paid-event listener that
 * forwards revenue details to PluginHelper, and a full-screen callback. Every outcome is reported
 * to the adapter as a numeric code with a message, and in debug mode also as a toast.
 * showInterstitial plays the stored ad, or reports code 22 and starts a new load; dismissing a
 * shown ad also starts a reload.
 */
package com.belsalix.xsdk.admob.interstitial;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.belsalix.xsdk.PluginHelper;

import java.util.ArrayList;
import java.util.Hashtable;

public class InterstitialWrapper {

    private static final String LOG_TAG = "admob." + InterstitialWrapper.class.getSimpleName();

    private static InterstitialWrapper mInstance;
    private String strInterId = "";
    private boolean isInterDebug = false;
    Activity mActivity;
    /**
     * Receives every result code; it is null until initInterSDK runs, so that call must come
     * before any load or show.
     */
    InterstitialAdapter mAdmobInstance;

    /**
     * Creates the shared instance on the first call and returns that same instance on every later
     * call.
     */
    public static InterstitialWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new InterstitialWrapper();
        }
        return mInstance;
    }

    /**
     * Unless debug replaces it, config must supply interstitialId. Without adInstanceId, the
     * instance id comes from that id's last 17 characters (all of a shorter one). Starts the first
     * load.
     */
    public void initInterSDK(Activity act, InterstitialAdapter admob, Hashtable<String, String> config, Boolean debug) {
        // Besides choosing the ad unit id, this flag gates every showMsg toast in the class, since
        // each call passes isInterDebug.
        isInterDebug = debug;
        mActivity = act;
        mAdmobInstance = admob;
        strInterId = config.get("interstitialId");
        if(debug){
            //测试广告位
            strInterId = "ca-app-pub-3940256099942544/1033173712"; //插屏
        }
        if (config.containsKey("adInstanceId")) {
            ad_instance_id = config.get("adInstanceId");
        }
        else {
            // 由广告位id末尾17位（去掉'/'）加当前时间生成实例id
            ad_instance_id = strInterId.substring(Math.max(0, strInterId.length() - 17));
            // Example: the 20-character id abc/defghijklmnopqrs keeps its last 17 characters,
            // /defghijklmnopqrs. The slash is dropped here to give defghijklmnopqrs, and the
            // current millisecond clock is then appended. An id of 17 characters or fewer is kept
            // whole.
            ad_instance_id = deleteString(ad_instance_id, '/');
            ad_instance_id += System.currentTimeMillis();
        }
        // The first request starts here; showInterstitial cannot play anything until this load's
        // onAdLoaded has run.
        initInterstitial();
    }

    /**
     * Keeps every character except ch. For example, "a/b/c" with '/' gives "abc", and an empty
     * string gives an empty result.
     */
    private String deleteString(String str, char ch) {
        // 创建一个新的StringBuilder对象
        StringBuilder sb = new StringBuilder("");

        // 遍历原始字符串的每个字符
        for (int i = 0; i < str.length(); i++) {
            // 如果当前字符不是要删除的字符，则将其添加到StringBuilder对象中
            if (str.charAt(i) != ch) {
                sb.append(str.charAt(i));
            }
        }

        // 将StringBuilder对象转换为字符串并返回
        return sb.toString();
    }

    /**
     * Toasts on mActivity only when isVisible is true, so mActivity must already be set when this
     * is called.
     */
    public void showMsg(String msg, boolean isVisible){
        if(isVisible){
            Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Holds the loaded ad from onAdLoaded until it shows, is dismissed or fails. isInterLoaded
     * marks that a load completed, and showInterstitial needs both to be set.
     */
    private InterstitialAd mInterstitialAd;
    private boolean isInterLoaded = false;
    /**
     * Set on each initInterSDK call and sent as adInstanceId with every revenue event.
     */
    String ad_instance_id = "";


    /**
     * Each call sends a fresh default request. Whichever load completes last replaces
     * mInterstitialAd in its callback.
     */
    private void initInterstitial(){
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(mActivity,strInterId, adRequest,new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        isInterLoaded = true;
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;

                        // Attached at load time so that revenue from this ad's eventual impression
                        // reaches the listener.
                        mInterstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {
                                ArrayList precision = new ArrayList();
                                precision.add("UNKNOWN");
                                precision.add("ESTIMATED");
                                precision.add("PUBLISHER_PROVIDED");
                                precision.add("PRECISE");

                                Hashtable<String, Object> sendParamsTable = new Hashtable<String, Object>();
                                sendParamsTable.put("channel", "Admob");
                                // The value is in micros of currencyCode; for example, 1500000
                                // means 1.5 units.
                                sendParamsTable.put("value", adValue.getValueMicros());
                                sendParamsTable.put("currencyCode", adValue.getCurrencyCode());
                                sendParamsTable.put("adInstanceId", ad_instance_id);
                                // Maps the precision constant to a name by list index: 2 gives
                                // PUBLISHER_PROVIDED, while 4 or more falls past the list and is
                                // stored as the raw integer.
                                if (adValue.getPrecisionType() < precision.size()) {
                                    sendParamsTable.put("precisionType", precision.get(adValue.getPrecisionType()));
                                }
                                else {
                                    sendParamsTable.put("precisionType", adValue.getPrecisionType());
                                }
                                sendParamsTable.put("adType", "interstitial");
                                sendParamsTable.put("adId", strInterId);
                                Log.e("admob_interstitial",sendParamsTable+"");
                                // Hands the table to PluginHelper with the target Analytics and
                                // the method name sendAdRevenue.
                                PluginHelper.shareProperties("Analytics", "sendAdRevenue", sendParamsTable);
                            }
                        });

                        showMsg("插屏广告加载成功",isInterDebug);
                        // Code 25 tells the adapter an ad is ready to show.
                        mAdmobInstance.onAdsResult(25, "InterstitialAds is loaded");
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                // Called when a click is recorded for an ad.
                                mAdmobInstance.onAdsResult(21, "fullscreen content is clicked");
                                showMsg("插屏被点击",isInterDebug);
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                isInterLoaded = false;
                                // Clearing the ad and the flag before reloading means
                                // showInterstitial cannot replay a used ad while the new load is
                                // pending.
                                mInterstitialAd = null;
                                mAdmobInstance.onAdsResult(23, "fullscreen content is dismissed");
                                showMsg("插屏广告关闭",isInterDebug);
                                initInterstitial();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when ad fails to show.
                                mInterstitialAd = null;
                                // isInterLoaded stays true here, but showInterstitial also needs a
                                // non-null ad. The next call therefore takes the not-loaded branch
                                // and reloads.
                                mAdmobInstance.onAdsResult(22, "The InterstitialAds failed to show " + adError.getMessage());
                                showMsg("插屏播放失败"+adError.getMessage(),isInterDebug);
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // The ad is cleared as soon as it shows, so a showInterstitial
                                // call made during display reports code 22 and starts another
                                // load.
                                mInterstitialAd = null;
                                mAdmobInstance.onAdsResult(20, "fullscreen content is shown");

                                showMsg("插屏广告展示",isInterDebug);
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // No retry happens here; a new load starts only when showInterstitial is
                        // called again.
                        isInterLoaded = false;
                        mInterstitialAd = null;
                        mAdmobInstance.onAdsResult(24, "onAdFailedToLoad" + loadAdError.getMessage());
                        showMsg("插屏广告加载失败"+loadAdError.getMessage(),isInterDebug);
                    }
                });
    }

    public void showInterstitial(){
        // Plays the stored ad. Otherwise it reports code 22, the same code a failed show uses, and
        // requests a new ad, so the caller should try again after a later code 25.
        if (isInterLoaded && mInterstitialAd != null) {
            mInterstitialAd.show(mActivity);
        }
        else{
            showMsg("插屏广告未加载",isInterDebug);
            mAdmobInstance.onAdsResult(22, "InterstitialAds is not load yet");
            initInterstitial();
        }
    }
}
