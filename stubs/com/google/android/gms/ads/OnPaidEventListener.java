// Stand-in for the Google Mobile Ads SDK (AdMob) OnPaidEventListener.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
