// Stand-in helper for the Google Mobile Ads SDK (AdMob), no counterpart in the real SDK: the shared behaviour
// of the stand-in full-screen ads (AppOpenAd, InterstitialAd, RewardedAd).
// - Loads answer on the main looper: a unit id of the form ca-app-pub-<digits>/<digits> fills, any other
//   fails with LoadAdError code 1 (invalid request).
// - show() posts, in order on the main looper: onAdShowedFullScreenContent, a paid event (AdValue in
//   micros, "USD", estimated precision), the reward (rewarded ads), onAdDismissedFullScreenContent.
//   An ad shows once; a second show reports onAdFailedToShowFullScreenContent.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import java.util.function.Supplier;

public abstract class FullScreenAdStandIn {
    private final long valueMicros;
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidListener;
    private boolean shown;

    protected FullScreenAdStandIn(long valueMicros) { this.valueMicros = valueMicros; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { this.paidListener = listener; }

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    /**
     * The pattern alone decides here; in the SDK the unit must also exist and have an ad to serve.
     */
    static boolean fills(String adUnitId) {
        return adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+");
    }

    static LoadAdError invalidRequest(String adUnitId) {
        return new LoadAdError(1, "Invalid request: ad unit id '" + adUnitId + "' is not ca-app-pub-<digits>/<digits>");
    }

    protected static <T> void load(String adUnitId, Supplier<T> make, AdLoadCallback<T> callback) {
        post(() -> {
            if (fills(adUnitId)) callback.onAdLoaded(make.get());
            else callback.onAdFailedToLoad(invalidRequest(adUnitId));
        });
    }

    protected void present(Runnable reward) {
        if (shown) {
            post(() -> { if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(3, "The ad has already been shown.")); });
            return;
        }
        shown = true;
        post(() -> { if (callback != null) callback.onAdShowedFullScreenContent(); });
        post(() -> { if (paidListener != null) paidListener.onPaidEvent(new AdValue(AdValue.ESTIMATED, "USD", valueMicros)); });
        if (reward != null) post(reward);
        post(() -> { if (callback != null) callback.onAdDismissedFullScreenContent(); });
    }
}
