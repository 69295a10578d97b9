/*
 * Fans an ad result out to every callback PluginWrapper holds, in that collection's iteration
 * order.
 */
package com.belsalix.xsdk;

/**
 * Hands an ad plugin's result to every registered PluginCallback.
 */
public class AdsWrapper {
    public static void onAdsResult(InterfaceAds plugin, int code, String msg) {
        for (PluginCallback callback : PluginWrapper.getCallbacks()) {
            callback.onAdsResult(plugin, code, msg);
        }
    }
}
