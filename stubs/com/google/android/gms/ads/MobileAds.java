// Stand-in for the Google Mobile Ads SDK (AdMob) MobileAds: keeps the process-wide request configuration.
package com.google.android.gms.ads;

public class MobileAds {
    static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {}

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        // Only stored here; in the SDK the listed test devices then receive test ads.
        requestConfiguration = configuration;
    }
}
