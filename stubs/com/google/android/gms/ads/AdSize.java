// Stand-in for the Google Mobile Ads SDK (AdMob) AdSize: a banner size in dp made from the width it is given.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Anchored adaptive banner: the given width (dp), height 15% of it kept within 50..90 dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The context is unused; the SDK derives the height from the device.
        return new AdSize(width, Math.max(50, Math.min(90, width * 15 / 100)));
    }
}
