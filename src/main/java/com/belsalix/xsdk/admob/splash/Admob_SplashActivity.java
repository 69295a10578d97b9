/*
 * Runs a splash screen that loads one app open ad, shows it as soon as the load answers, and then
 * finishes. The screen also finishes if the ad is dismissed, fails to show or fails to load.
 * onCreate passes a completion listener to showAdIfAvailable. With no ad cached, that listener is
 * kept in a field and loadAd starts a request, and its onAdLoaded callback calls showAdIfAvailable
 * again with the ad in hand. The fields appOpenAd, loadTime, isShowingAd and isLoadingAd are
 * shared by these callbacks. Ad events go to the SplashAdapter as numeric codes and, in debug
 * mode, also appear as toasts.
 */
package com.belsalix.xsdk.admob.splash;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.belsalix.xsdk.PluginHelper;
import com.belsalix.xsdk.splash.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class Admob_SplashActivity extends AppCompatActivity {

    private static final String LOG_TAG = "admob.SplashActivity";

    Activity activity;
    private boolean isDebug;

    AppOpenAd appOpenAd;
    /**
     * Epoch milliseconds of the last successful load, used by isAdAvailable to expire an old ad.
     */
    private long loadTime = 0;

    String ad_instance_id = "";
    String AD_UNIT_ID = "";


    /**
     * Set just before show() and cleared on dismissal or a failure to show, so a second
     * showAdIfAvailable call during display returns at once.
     */
    boolean isShowingAd = false;
    /**
     * True from the start of a request until either load callback runs, and loadAd refuses to
     * start another request while it is set.
     */
    boolean isLoadingAd = false;

    SplashAdapter mAdmobInstance;

    // Kept while the first ad loads, so the splash closes once that ad has been shown or failed.
    private OnShowAdCompleteListener onShowAdCompleteListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        this.activity = this;

        // Read from the singleton that initSplashSDK fills before it starts this activity, and
        // AD_UNIT_ID must be set before loadAd runs.
        AD_UNIT_ID = SplashWrapper.getInstance().getStrSplashId();
        mAdmobInstance = SplashWrapper.getInstance().getAdmobInstance();
        this.isDebug = SplashWrapper.getInstance().getDebugMode();

        //加载闪屏广告
        showAdIfAvailable(this, new OnShowAdCompleteListener() {
            @Override
            public void onShowAdComplete() {
                // Reports the completion code and finishes this activity, and it runs after a
                // dismissal, a failure to show or a failure to load.
                mAdmobInstance.onAdsResult(56, "SplashAd onShowAdComplete");
                startMainActivity();
            }
        });
    }

    /**
     * Shows the ad if one isn't already showing.
     */
    private void showAdIfAvailable(final Activity activity) {
        showAdIfAvailable(
                activity,
                new OnShowAdCompleteListener() {
                    @Override
                    public void onShowAdComplete() {
                    }
                });
    }

    /**
     * Shows the ad if one isn't already showing.
     */
    private void showAdIfAvailable(
            @NonNull final Activity activity,
            @NonNull final OnShowAdCompleteListener onShowAdCompleteListener) {
        // If the app open ad is already showing, do not show the ad again.
        if (isShowingAd) {
            Log.d(LOG_TAG, "The app open ad is already showing.");
            return;
        }

        // If the app open ad is not available yet, load it; it is shown, or the callback invoked,
        // when the load answers.
        if (!isAdAvailable()) {
            Log.d(LOG_TAG, "The app open ad is not ready yet.");
            // The load callbacks read this field rather than the parameter, so the listener given
            // now is the one called when the request answers.
            this.onShowAdCompleteListener = onShowAdCompleteListener;
            loadAd(activity);
            return;
        }





        Log.d(LOG_TAG, "Will show ad.");
        // Each paid event forwards the ad revenue, with currency, precision and ids, to the
        // Analytics plugin through PluginHelper.shareProperties.
        appOpenAd.setOnPaidEventListener(new OnPaidEventListener() {
            @Override
            public void onPaidEvent(@NonNull AdValue adValue) {
                Hashtable<String, Object> params = new Hashtable<String, Object>();

                List<String> mPrecisionTypeChoices = new ArrayList<>();
                mPrecisionTypeChoices.add("UNKNOWN");
                mPrecisionTypeChoices.add("ESTIMATED");
                mPrecisionTypeChoices.add("PUBLISHER_PROVIDED");
                mPrecisionTypeChoices.add("PRECISE");

                params.put("channel", "Admob");
                // The amount stays in micros as the SDK reports it, so 1500 means 0.0015 of the
                // currency unit.
                params.put("value", adValue.getValueMicros());
                params.put("currencyCode", adValue.getCurrencyCode());
                params.put("adInstanceId", SplashWrapper.getInstance().getAdInstanceId());
                // Precision types 0 to 3 become names by list index, so 2 gives
                // PUBLISHER_PROVIDED, and any larger value is sent as the raw number.
                if (adValue.getPrecisionType() < mPrecisionTypeChoices.size()) {
                    params.put("precisionType", mPrecisionTypeChoices.get(adValue.getPrecisionType()));
                } else {
                    params.put("precisionType", adValue.getPrecisionType());
                }
                params.put("adType", "splash");
                params.put("adId", SplashWrapper.getInstance().getStrSplashId());
                Log.e("admob_splash", params + "");

                PluginHelper.shareProperties("Analytics", "sendAdRevenue", params);
            }
        });
        appOpenAd.setFullScreenContentCallback(
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Set the reference to null so isAdAvailable() returns false.
                        appOpenAd = null;
                        isShowingAd = false;

                        Log.d(LOG_TAG, "onAdDismissedFullScreenContent.");

                        mAdmobInstance.onAdsResult(57, "SplashAd dismissed");



                        showMsg("开屏广告关闭", isDebug);

                        // With the listener from onCreate this finishes the activity, so the
                        // reload that follows is not shown, because onAdLoaded returns once the
                        // activity is finishing.
                        onShowAdCompleteListener.onShowAdComplete();
                        loadAd(activity);
                    }

                    @Override
                    public void onAdClicked() {
                        mAdmobInstance.onAdsResult(51, "SplashAd clicked");

                        showMsg("开屏广告被点击", isDebug);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        // Set the reference to null so isAdAvailable() returns false.
                        appOpenAd = null;
                        isShowingAd = false;

                        Log.d(LOG_TAG, "onAdFailedToShowFullScreenContent: " + adError.getMessage());

                        mAdmobInstance.onAdsResult(53, "SplashAd failed to show " + adError.getMessage());

                        showMsg("开屏广告展示失败" + adError.getMessage(), isDebug);

                        onShowAdCompleteListener.onShowAdComplete();
                        loadAd(activity);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d(LOG_TAG, "onAdShowedFullScreenContent.");

                        mAdmobInstance.onAdsResult(50, "SplashAd showing");

                        showMsg("开屏广告展示", isDebug);
                    }
                });
        // Set before show() so that a call arriving before the show callbacks already sees the ad
        // as showing.
        isShowingAd = true;
        appOpenAd.show(activity);
    }

    /**
     * Interface definition for a callback to be invoked when an app open ad is complete.
     */
    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }


    /**
     * Utility method to check if ad was loaded less than n hours ago.
     */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        // With numHours 4 the limit is 3600000 * 4 = 14400000 ms, so an ad loaded 14400001 ms ago
        // counts as expired.
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /**
     * Utility method that checks if ad exists and can be shown.
     */
    private boolean isAdAvailable() {
        // An expired ad counts as absent, so showAdIfAvailable loads a new one instead of showing
        // it.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }


    /**
     * Request an ad.
     */
    private void loadAd(Context context) {
        // Do not load ad if there is an unused ad or one is already loading.
        if (isLoadingAd || isAdAvailable()) {
            return;
        }

        // Set before the request so that any call made before a callback sees the load as already
        // in flight.
        isLoadingAd = true;
        AdRequest request = new AdRequest.Builder().build();
        // Requests a portrait app open ad for the unit id from SplashWrapper, and one of the two
        // callbacks below ends the load.
        AppOpenAd.load(
                context, AD_UNIT_ID, request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        isLoadingAd = false;
                        // Stamped here so that isAdAvailable can expire the ad four hours later.
                        loadTime = (new Date()).getTime();

                        Log.d(LOG_TAG, "onAdLoaded.");
                        // A load that answers after the splash has closed is not shown.
                        if (isFinishing()) {
                            return;
                        }
                        // The ad now counts as available, so this call attaches the callbacks and
                        // shows it with the listener kept in the field.
                        showAdIfAvailable(activity, onShowAdCompleteListener);

                        showMsg("开屏广告加载成功", isDebug);
                        mAdmobInstance.onAdsResult(58, "SplashAd showing");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        isLoadingAd = false;

                        Log.d(LOG_TAG, "onAdFailedToLoad: " + loadAdError.getMessage());

                        mAdmobInstance.onAdsResult(59, "SplashAdFailedToLoad " + loadAdError.getMessage());

                        showMsg("开屏广告加载失败" + loadAdError.getMessage(), isDebug);
                        // Skipped once the activity is finishing, so the completion listener does
                        // not run again for a splash that has already closed.
                        if (!isFinishing()) {
                            onShowAdCompleteListener.onShowAdComplete();
                        }
                    }
                });
    }


    private String readMainActivityName() {
        String mainAC = "";
        try {
            InputStream is = getAssets().open("MainAcName");
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            mainAC = new String(buffer);

            Log.d("aa", mainAC);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return mainAC;
    }

    public void startMainActivity() {
        // Only finishes this screen, which returns control to the activity beneath it in the task.
        finish();
    }

    public void showMsg(String msg, boolean _isDebug) {
        // Toasts appear only when the debug flag is true, and activity is set in onCreate.
        if (_isDebug) Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

}
