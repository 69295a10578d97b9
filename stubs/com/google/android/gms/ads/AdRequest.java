// Stand-in for the Google Mobile Ads SDK (AdMob) AdRequest and its Builder: carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {}

    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
