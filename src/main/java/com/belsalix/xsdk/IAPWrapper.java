/*
 * Fans a pay result out to every callback PluginWrapper holds, in that collection's iteration
 * order.
 */
package com.belsalix.xsdk;

/**
 * Hands a payment plugin's pay result to every registered PluginCallback.
 */
public class IAPWrapper {
    public static void onPayResult(InterfaceIAP plugin, int code, String msg) {
        for (PluginCallback callback : PluginWrapper.getCallbacks()) {
            callback.onPayResult(plugin, code, msg);
        }
    }
}
