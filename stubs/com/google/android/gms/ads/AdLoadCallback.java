// Stand-in for the Google Mobile Ads SDK (AdMob) AdLoadCallback: the base of the full-screen load callbacks.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) {}
    public void onAdFailedToLoad(LoadAdError error) {}
}
