// Stand-in for the Google Mobile Ads SDK (AdMob) InterstitialAd; behaviour in
// com.google.android.gms.ads.FullScreenAdStandIn (paid event: 2500 micros "USD").
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAdStandIn;

public class InterstitialAd extends FullScreenAdStandIn {
    private InterstitialAd() { super(2500); }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        load(adUnitId, InterstitialAd::new, callback);
    }

    /**
     * The activity is ignored; nothing is displayed, and only the callbacks run.
     */
    public void show(Activity activity) { present(null); }
}
