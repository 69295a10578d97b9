/*
 * Iterates a copy from PluginWrapper.getCallbacks, so a callback added during delivery first hears
 * the next result; with no callbacks registered, the result is dropped.
 */
package com.belsalix.xsdk;

/**
 * Hands a user plugin's action result to every registered PluginCallback.
 */
public class UserWrapper {
    public static void onActionResult(InterfaceUser plugin, int code, String msg) {
        for (PluginCallback callback : PluginWrapper.getCallbacks()) {
            callback.onActionResult(plugin, code, msg);
        }
    }
}
