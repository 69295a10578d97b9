// Stand-in for the Google Mobile Ads SDK (AdMob) FullScreenContentCallback: full-screen ad events, no-ops by default.
package com.google.android.gms.ads;

/**
 * No onAdImpression here, unlike the SDK.
 */
public abstract class FullScreenContentCallback {
    public void onAdClicked() {}
    public void onAdDismissedFullScreenContent() {}
    public void onAdFailedToShowFullScreenContent(AdError adError) {}
    public void onAdShowedFullScreenContent() {}
}
