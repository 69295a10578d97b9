/*
 * Builds and manages one adaptive banner ad laid over the activity content, pinned to the top or
 * bottom, with a close button. initBanner validates the config, derives an instance id, inflates
 * the layout, sizes the ad to the screen width and starts loading. After the container has been
 * built, later calls only re-show a hidden banner. Ad events go to the owning BannerAdapter as
 * result codes, and paid events go to the analytics plugin as revenue data. getInstance returns
 * one lazily created shared object whose fields hold the banner.
 */
package com.belsalix.xsdk.admob.banner;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.belsalix.xsdk.PluginHelper;
import com.belsalix.xsdk.admob_banner.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class BannerWrapper {

    private static final String LOG_TAG = "admob.BannerWrapper";

    /**
     * Created on the first getInstance call.
     */
    private static BannerWrapper mInstance = null;

    public static BannerWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new BannerWrapper();
        }
        return mInstance;
    }
    boolean mInited = false;
    boolean debugMode = false;
    String strBannerId = "";

    private long loadTime = 0;
    private boolean isDebugMode = false;
    /**
     * 0 means bottom and 1 means top; any other parsed value is reset to 0.
     */
    int bannerposition = 0;
    /**
     * Sent with every paid event to tie the revenue to this banner.
     */
    String ad_instance_id = "";
    String AD_UNIT_ID = "";

    private Activity mActivity = null;
    /**
     * Static, so it is shared by all instances. initBanner stores the latest adapter here, and the
     * listeners report through it.
     */
    private static BannerAdapter mAdmobInstance = null;

    RelativeLayout adContainerView;

    AdView mBannerAdView;

    Button btn_closed;

    public BannerWrapper() {
    }

    /**
     * Inflates and attaches views, so it has to run on the Android UI thread. Info values are read
     * through String.valueOf, so non-string entries are accepted.
     */
    public void initBanner(Activity mActivity,BannerAdapter mAdmobInstance, Hashtable info, Boolean isTest) {
        logD("initBanner");
        // Once the container exists, the call never rebuilds or reloads, even for a new bannerId.
        // It only makes a hidden banner visible again and reports code 13.
        if (adContainerView != null) {
            if ( adContainerView.getVisibility() == View.INVISIBLE) {
                adContainerView.setVisibility(View.VISIBLE);
                mAdmobInstance.onAdsResult(13,"");
            }
            return;
        }
        // A missing bannerId reports code 12 and leaves the wrapper unbuilt, so a later call can
        // still build it.
        if (info.get("bannerId") == null) {
            mAdmobInstance.onAdsResult(12,"bannerId is null");
            return;
        }
        strBannerId  = String.valueOf(info.get("bannerId"));
        // In test mode the configured id is replaced by a fixed test ad unit id, and paid events
        // also report that id.
        if (isTest) {
            strBannerId = "ca-app-pub-3940256099942544/6300978111";
        }
        if (info.containsKey("adInstanceId")) {
            ad_instance_id  = String.valueOf(info.get("adInstanceId"));
        }else {
            // The last 17 characters, or a shorter id whole. For example, a tail "1234567890/123456"
            // becomes "1234567890123456" followed by the current milliseconds.
            ad_instance_id = strBannerId.substring(Math.max(0, strBannerId.length()-17));
            ad_instance_id = deleteString(ad_instance_id,'/');
            ad_instance_id += System.currentTimeMillis();
        }
        int notchHeight = 0;
            if (info.get("notchheight") != null) {
            // parseInt throws NumberFormatException on a non-numeric notch height or position,
            // before any view is created.
            notchHeight = Integer.parseInt(String.valueOf(info.get("notchheight")));
        }
        bannerposition = 0;
        if (info.get("bannerposition") != null) {
            bannerposition = Integer.parseInt(String.valueOf(info.get("bannerposition")));
            if (bannerposition!= 0 && bannerposition!= 1) {
                bannerposition = 0;
            }
        }

        // Fields are set only after all validation, so the early returns above leave the previous
        // activity and adapter in place.
        this.mActivity = mActivity;
        this.mAdmobInstance = mAdmobInstance;
        this.isDebugMode = isTest;

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = View.inflate(this.mActivity,R.layout.admob__banner,null);
        adContainerView = view.findViewById(R.id.banner_view);
        btn_closed = view.findViewById(R.id.btn_banner_closed);
        // Closing hides the container rather than destroying the ad, which lets initBanner show it
        // again later.
        btn_closed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloseBanner();
            }
        });
        // Hidden until the first successful load, when onAdLoaded makes it visible.
        btn_closed.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams closedParams;
        // Top placement offsets both the container and the button by the notch height so they
        // clear a display cutout; bottom placement uses no margin.
        if (bannerposition == 1) {//上方
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            containerParams.topMargin = notchHeight;
            //Closed
            closedParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            closedParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            closedParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            closedParams.topMargin = notchHeight;
            btn_closed.setLayoutParams(closedParams);
        }else {//下方
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            //Closed
            closedParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            closedParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            closedParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            btn_closed.setLayoutParams(closedParams);
        }
        mBannerAdView = new AdView(this.mActivity);
        mBannerAdView.setAdUnitId(strBannerId);
        AdSize adSize = getAdSize();
        mBannerAdView.setAdSize(adSize);
        ((ViewGroup)adContainerView.getParent()).removeAllViews();
        // containerParams carry the top or bottom rule and the margin for the ad inside the
        // container. The container itself fills the width and wraps its height in the content
        // view.
        adContainerView.addView(mBannerAdView, containerParams);
        this.mActivity.addContentView(adContainerView, layoutParams);
        //加载
        if (adSize != null) {
            // Loading is skipped when no size was computed, so the view stays attached but empty.
            loadBanner();
        }
    }
    /**
     * Removes every occurrence of c; for example, "12/34" with '/' gives "1234", and an empty
     * input gives an empty string.
     */
    private String deleteString(String str, char c) {
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) != c) {
                sb.append(str.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Toasts only when the passed flag is set. The listeners pass isDebugMode, which mirrors
     * isTest.
     */
    public void showMsg(String msg, boolean isDebugMode) {
        if (isDebugMode) {
            Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 加载banner
     */
    public void loadBanner() {
        logD("loadBanner");
        if (isDebugMode) {
            List<String> testDeviceIds = Arrays.asList("YOUR_TEST_DEVICE_ID");
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        // Each paid event builds a revenue record and hands it to the analytics plugin's
        // sendAdRevenue. The value is in micros of the given currency.
        mBannerAdView.setOnPaidEventListener(new OnPaidEventListener() {
            @Override
            public void onPaidEvent(AdValue adValue) {
                long now_time = System.currentTimeMillis();
                Log.d("date", String.valueOf(now_time));
                List<String> precisionlist = new ArrayList<>();
                precisionlist.add(0,"UNKNOWN");
                precisionlist.add("ESTIMATED");
                precisionlist.add("PUBLISHER_PROVIDED");
                precisionlist.add("PRECISE");
                Hashtable<String,Object> sdkData = new Hashtable<>();
                sdkData.put("channel","Admob");
                sdkData.put("value",adValue.getValueMicros());
                sdkData.put("currencyCode",adValue.getCurrencyCode());
                sdkData.put("adInstanceId",ad_instance_id);
                // Precision codes 0 to 3 map to names by list index; for example, 2 gives
                // "PUBLISHER_PROVIDED". A larger code is stored as the raw integer.
                if (adValue.getPrecisionType() < precisionlist.size()) {
                    sdkData.put("precisionType",precisionlist.get(adValue.getPrecisionType()));
                }else {
                    sdkData.put("precisionType",adValue.getPrecisionType());
                }
                sdkData.put("adType","banner");
                sdkData.put("adId",strBannerId);
                Log.d("admob_banner", "onPaid" + sdkData);
                PluginHelper.shareProperties("Analytics","sendAdRevenue",sdkData);
            }
        });
        mBannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                logD("bannerAd onLoaded");
                // Result codes sent by this class: 13 loaded or re-shown, 15 failed, 10 opened, 11
                // clicked, 14 closed.
                mAdmobInstance.onAdsResult(13,"bannerAd onLoaded");
                showMsg("banner加载成功",isDebugMode);
                // The close button appears only after a successful load, so a banner that failed
                // to load shows no button.
                btn_closed.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                logD("bannerAd onAdFailedToLoad " + error.getMessage());
                mAdmobInstance.onAdsResult(15,"bannerAd onAdFailedToLoad" + error.getMessage());
                showMsg("banner加载失败" + error,isDebugMode);
            }

            @Override
            public void onAdOpened() {
                logD("bannerAd onAdOpened");
                mAdmobInstance.onAdsResult(10, "bannerAd onAdOpened");
                showMsg("banner展示",isDebugMode);
            }

            @Override
            public void onAdClicked() {
                logD("onAdClicked");
                mAdmobInstance.onAdsResult(11,"bannerAd onAdClicked");
                showMsg("banner被点击",isDebugMode);
            }

            @Override
            public void onAdClosed() {
                logD("onAdClosed");
                mAdmobInstance.onAdsResult(14, "bannerAd onAdClosed");
                showMsg("banner关闭",isDebugMode);
            }
        });
        mBannerAdView.loadAd(adRequest);
    }

    //获取广告大小
    private AdSize getAdSize() {

        // Determine the screen width (less decorations) to use for the ad width.
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        // The ad width is the screen width in density-independent pixels; for example, 1080 px at
        // density 3.0 gives 360 dp, the unit the adaptive size call expects.
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mActivity, adWidth);
    }


    public void ShowBanner() {

    }

    public void CloseBanner() {
        // Only a visible container is hidden and reported with code 14, so repeated closes send
        // one result. The ad view keeps its loaded ad.
        if (adContainerView != null && adContainerView.getVisibility() == View.VISIBLE) {
            adContainerView.setVisibility(View.INVISIBLE);
            mAdmobInstance.onAdsResult(14, "bannerAd Closed");
        }
    }

    /**
     * 打印异常信息
     */
    protected void logE(String msg, Exception e) {
        if (e == null) {
            PluginHelper.logE(LOG_TAG, msg);
        } else {
            PluginHelper.logE(LOG_TAG, msg, e);
        }
    }

    /**
     * 打印普通日志信息
     */
    protected void logD(String msg) {
        // Logging failures are caught and passed to logE, so a failing logger does not break the
        // ad callbacks.
        try {
            PluginHelper.logD(LOG_TAG, msg);
        } catch (Exception e) {
            logE("logD error", e);
        }
    }
}
