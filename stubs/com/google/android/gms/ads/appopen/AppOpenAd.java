// Stand-in for the Google Mobile Ads SDK (AdMob) AppOpenAd and its AppOpenAdLoadCallback; behaviour in
// com.google.android.gms.ads.FullScreenAdStandIn (paid event: 1500 micros "USD").
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAdStandIn;

public class AppOpenAd extends FullScreenAdStandIn {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    private AppOpenAd() { super(1500); }

    public static void load(Context context, String adUnitId, AdRequest request, int orientation, AppOpenAdLoadCallback callback) {
        // The context, request and orientation are ignored; only the unit id decides the result.
        load(adUnitId, AppOpenAd::new, callback);
    }

    public void show(Activity activity) { present(null); }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {}
}
