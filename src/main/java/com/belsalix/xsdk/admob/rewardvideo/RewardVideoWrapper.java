/*
 * Manages a single rewarded video ad through the Google Mobile Ads SDK, using one shared instance.
 * initRewardSDK picks the ad unit id, derives an instance id and calls initReward, which requests
 * an ad only when none is held. A loaded ad gets a paid-event listener that sends revenue details
 * to PluginHelper; showReward attaches the full-screen callback and a reward listener at show
 * time. mRewardedAd together with the isLoading and isLoaded flags decides whether a show plays
 * and whether a failed show request starts a new load. Results reach the adapter as numeric codes
 * and, in debug mode, as toasts.
 */
package com.belsalix.xsdk.admob.rewardvideo;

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
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.belsalix.xsdk.PluginHelper;

import java.util.ArrayList;
import java.util.Hashtable;

public class RewardVideoWrapper {
    private static final String LOG_TAG = "admob." + RewardVideoWrapper.class.getSimpleName();

    private static RewardVideoWrapper mInstance;
    Activity mActivity;
    RewardVideoAdapter mAdmobInstance;
    private String strRewardId = "";
    /**
     * True from a load request until either load callback runs, and also true before any request.
     * While it is true, showReward does not start another load.
     */
    boolean isLoading = true;
    /**
     * Set when an ad loads, and cleared when the ad shows or fails to show. showReward needs it
     * together with a non-null mRewardedAd.
     */
    boolean isLoaded = true;
    boolean isRewardDebug = false;
    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static RewardVideoWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new RewardVideoWrapper();
        }
        return mInstance;
    }

    /**
     * Unless debug replaces it, config must supply rewardVideoId. Without adInstanceId, the
     * instance id comes from that id's last 17 characters (all of a shorter one). Starts the first
     * load.
     */
    public void initRewardSDK(Activity act, RewardVideoAdapter admob, Hashtable<String, String> config, Boolean debug) {
        isRewardDebug = debug;
        mActivity = act;
        mAdmobInstance = admob;
        strRewardId = config.get("rewardVideoId");
        if(debug){
            //测试广告位
            strRewardId = "ca-app-pub-3940256099942544/5224354917"; //激励
        }
        if (config.containsKey("adInstanceId")) {
            ad_instance_id = config.get("adInstanceId");
        }
        else {
            // 由广告位id末尾17位（去掉'/'）加当前时间生成实例id
            ad_instance_id = strRewardId.substring(Math.max(0, strRewardId.length() - 17));
            // Example: a four-character id such as ab/c is kept whole, becomes abc here, and then
            // has the millisecond clock appended.
            ad_instance_id = deleteString(ad_instance_id, '/');
            ad_instance_id += System.currentTimeMillis();
        }
        initReward();
    }

    /**
     * Keeps every character except ch; for example, removing '/' from "1/2/3" gives "123".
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
     * Shows a short toast on mActivity only when isVisible is true, so initRewardSDK must have set
     * the activity first.
     */
    public void showMsg(String msg, boolean isVisible){
        if(isVisible){
            Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    private RewardedAd mRewardedAd;
    String strInstanceId = "0";
    /**
     * Set on each initRewardSDK call and sent as adInstanceId with every revenue event.
     */
    String ad_instance_id = "";



    public void initReward(){
        // Requests an ad only when none is held, so repeated calls do not stack requests. With an
        // ad held, code 36 is repeated only while isLoaded is true.
        if(mRewardedAd == null){
            isLoading = true;
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(mActivity, this.strRewardId,  adRequest, new RewardedAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    // Handle the error.
                    mRewardedAd = null;
                    // Both flags drop, so the next showReward sees isLoading false and starts a
                    // new load.
                    isLoading = false;
                    isLoaded = false;
                    mAdmobInstance.onAdsResult(37,"onAdFailedToLoad "+loadAdError.getMessage());
                    Log.d("admob_reward", "onAdFailedToLoad "+loadAdError.getMessage());
                    showMsg("激励广告加载失败 "+loadAdError.getMessage(),isRewardDebug);
                }

                @Override
                public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                    mRewardedAd = rewardedAd;
                    isLoaded = true;
                    isLoading = false;
                    Log.d("admob_reward", "onAdLoaded ");
                    showMsg("激励广告加载完成",isRewardDebug);

                    // Attached at load time so it covers revenue from the later show.
                    mRewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                        @Override
                        public void onPaidEvent(AdValue adValue) {
                            Hashtable<String, Object> sendParamsTable = new Hashtable<>();
                            ArrayList precision = new ArrayList();
                            precision.add("UNKNOWN");
                            precision.add("ESTIMATED");
                            precision.add("PUBLISHER_PROVIDED");
                            precision.add("PRECISE");

                            sendParamsTable.put("channel", "Admob");
                            // The value is in micros of currencyCode; for example, 2500000 means
                            // 2.5 units.
                            sendParamsTable.put("value", adValue.getValueMicros());
                            sendParamsTable.put("currencyCode", adValue.getCurrencyCode());
                            sendParamsTable.put("adInstanceId", ad_instance_id);
                            // Maps the precision constant to a name by list index: 0 gives
                            // UNKNOWN, 3 gives PRECISE, and any larger value is stored as the raw
                            // integer.
                            if (adValue.getPrecisionType() < precision.size()) {
                                sendParamsTable.put("precisionType", precision.get(adValue.getPrecisionType()));
                            }
                            else{
                                sendParamsTable.put("precisionType", adValue.getPrecisionType());
                            }
                            sendParamsTable.put("adType", "rewardVideo");
                            sendParamsTable.put("adId", strRewardId);
                            Log.e("admob_rewardvideo",sendParamsTable+"");
                            PluginHelper.shareProperties("Analytics", "sendAdRevenue", sendParamsTable);
                        }
                    });
                    // Code 36 is sent only after the revenue listener is attached.
                    mAdmobInstance.onAdsResult(36,"onAdLoaded ");
                }
            });
        }
        else{
            if(isLoaded){
                mAdmobInstance.onAdsResult(36,"onAdLoaded ");
            }
        }
    }

    public void showReward(){
        // The full-screen callback is set on each show rather than at load, so it applies to the
        // ad being played.
        if (mRewardedAd != null&& isLoaded ) {
            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    // Called when a click is recorded for an ad.
                    mAdmobInstance.onAdsResult(31, "The video advertisement is clicked");
                    showMsg("激励广告被点击",isRewardDebug);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    isLoaded = false;
                    Log.d("admob_reward","onAdShowedFullScreenContent ");
                    mAdmobInstance.onAdsResult(30,"onAdShowedFullScreenContent");
                    showMsg("激励广告展示",isRewardDebug);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show.
                    mRewardedAd = null;
                    isLoaded = false;
                    Log.d("admob_reward","onAdFailedToShowFullScreenContent"+adError.getMessage());
                    mAdmobInstance.onAdsResult(33,"onAdFailedToShowFullScreenContent"+adError.getMessage());
                    showMsg("激励广告播放失败"+adError.getMessage(),isRewardDebug);
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    mRewardedAd = null;
                    Log.d("admob_reward","onAdDismissedFullScreenContent");
                    mAdmobInstance.onAdsResult(32,"onAdDismissedFullScreenContent");
                    showMsg("激励广告关闭",isRewardDebug);
                }
            });
            mRewardedAd.show(mActivity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    Log.d("admob_reward","The user earned the reward");
                    // Code 35 comes through this reward listener, separately from the full-screen
                    // callback above.
                    mAdmobInstance.onAdsResult(35,"The user earned the reward");
                    showMsg("激励广告获得奖励",isRewardDebug);
                }
            });
        } else {
            // Code 33 is shared with a failed show. A new load starts only when no request is
            // pending, as isLoading shows.
            mAdmobInstance.onAdsResult(33,"The video advertisement has not been loaded");
            showMsg("激励广告还未加载完成",isRewardDebug);
            if(!isLoading){
                initReward();
            }
        }
    }
}
