// Stand-in for the Google Mobile Ads SDK (AdMob) RewardedAd; behaviour in
// com.google.android.gms.ads.FullScreenAdStandIn (paid event: 5000 micros "USD"); the reward, between
// the paid event and the dismissal, is RewardItem(10, "coins").
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAdStandIn;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAdStandIn {
    private RewardedAd() { super(5000); }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        load(adUnitId, RewardedAd::new, callback);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // The SDK takes the amount and type from the ad unit's reward settings.
        present(() -> { if (listener != null) listener.onUserEarnedReward(new RewardItem(10, "coins")); });
    }
}
