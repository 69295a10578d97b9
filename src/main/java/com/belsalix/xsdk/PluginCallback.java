/*
 * Receives plugin results. All three methods default to doing nothing, so a receiver implements
 * only the results it needs, while the wrappers can call every method on every receiver.
 */
package com.belsalix.xsdk;

/**
 * Carries plugin results up to whoever registered through PluginWrapper.addCallback: ad results
 * (AdsWrapper.onAdsResult), user action results and pay results. Each receiver overrides the
 * results it handles.
 */
public interface PluginCallback {
    default void onAdsResult(InterfaceAds plugin, int code, String msg) {
    }

    default void onActionResult(InterfaceUser plugin, int code, String msg) {
    }

    default void onPayResult(InterfaceIAP plugin, int code, String msg) {
    }
}
