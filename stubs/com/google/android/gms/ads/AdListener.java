// Stand-in for the Google Mobile Ads SDK (AdMob) AdListener: banner (AdView) events, all no-ops by default.
package com.google.android.gms.ads;

/**
 * No onAdImpression here, unlike the SDK.
 */
public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(LoadAdError error) {}
    public void onAdOpened() {}
    public void onAdClicked() {}
    public void onAdClosed() {}
}
