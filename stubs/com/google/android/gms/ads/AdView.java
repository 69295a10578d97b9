// Stand-in for the Google Mobile Ads SDK (AdMob) AdView: a real View (FrameLayout) holding a banner.
// loadAd answers on the main looper: a unit id ca-app-pub-<digits>/<digits> reports onAdLoaded and then a
// paid event (AdValue 500 micros "USD", estimated) for the banner's impression; any other id reports
// onAdFailedToLoad with LoadAdError code 1 (invalid request).
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener paidListener;

    public AdView(Context context) { super(context); }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public void setAdSize(AdSize adSize) {
        setMinimumHeight((int) (adSize.height * getResources().getDisplayMetrics().density));
    }

    public void setAdListener(AdListener listener) { this.adListener = listener; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { this.paidListener = listener; }

    public void loadAd(AdRequest request) {
        // Nothing checks that the size and unit id were set; the SDK throws IllegalStateException
        // when they were not.
        final String id = adUnitId;
        FullScreenAdStandIn.post(() -> {
            if (!FullScreenAdStandIn.fills(id)) {
                if (adListener != null) adListener.onAdFailedToLoad(FullScreenAdStandIn.invalidRequest(id));
                return;
            }
            if (adListener != null) adListener.onAdLoaded();
            if (paidListener != null) paidListener.onPaidEvent(new AdValue(AdValue.ESTIMATED, "USD", 500));
        });
    }
}
