/*
 * Turns a user plugin's action result into per-channel login state and JS events. The plugin's
 * name is both the key in AuthService.channelLogin and the Loginchannel field of every event. On
 * success, getPluginValue reads the token and user id from the plugin by reflection before the
 * success event is sent. Timeout, failure and cancel send the code and message instead.
 */
package com.brirenex.kms.auth.module;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.belsalix.xsdk.InterfaceUser;
import com.belsalix.xsdk.PluginCallback;
import com.brirenex.kms.auth.AuthService;
import com.brirenex.kms.util.UserResultCode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Takes the user plugins' action results. A third-party login marks the plugin's channel in
 * AuthService.channelLogin and tells the JS login module, which finishes the login with the
 * plugin's token and user id.
 */
public class XsdkActionCallback implements PluginCallback {

    @Override
    public void onActionResult(InterfaceUser plugin, int code, String msg) {
        AuthService authService = AuthService.getInstance();
        String channel = plugin.getPluginName();
        WritableMap params = Arguments.createMap();
        params.putString("Loginchannel", channel);
        // Codes not listed below are ignored: the map built above is dropped and channelLogin
        // keeps its value.
        switch (code) {
            case UserResultCode.ACTION_RET_LOGIN_SUCCESS:
                // This is set to true here and to false on the failure and logout codes below, so
                // each channel's entry holds its latest outcome.
                authService.channelLogin.put(channel, true);
                // Each value is "" when the plugin lacks the call or reflection fails, so the
                // event always carries both keys.
                params.putString("Token", getPluginValue(plugin, "getAccessToken"));
                params.putString("UserId", getPluginValue(plugin, "getUserId"));
                AuthReactEventModule.sendEvent(authService.getCurrentReactContext(), "AUTH_NATIVE_THIRD_LOGIN_SUCCESS", params);
                break;
            // Timeout, failure and cancel share one path, and the JS side tells them apart by
            // Code.
            case UserResultCode.ACTION_RET_LOGIN_TIMEOUT:
            case UserResultCode.ACTION_RET_LOGIN_FAIL:
            case UserResultCode.ACTION_RET_LOGIN_CANCEL:
                authService.channelLogin.put(channel, false);
                params.putInt("Code", code);
                params.putString("Msg", msg);
                AuthReactEventModule.sendEvent(authService.getCurrentReactContext(), "AUTH_NATIVE_THIRD_LOGIN_FAILED", params);
                break;
            case UserResultCode.ACTION_RET_LOGOUT_SUCCESS:
                // AuthReactJavaModule's logout calls report to Unity themselves; this only keeps
                // the channel count right when a plugin logs out on its own.
                authService.channelLogin.put(channel, false);
                break;
        }
    }

    /**
     * Asks the plugin for a no-argument String value by reflection; "" where it has none.
     */
    private String getPluginValue(InterfaceUser plugin, String function) {
        if (plugin.isSupportFunction(function)) {
            try {
                // getDeclaredMethod sees only methods declared on the plugin's own class, not
                // inherited ones. A lookup or call failure is logged and falls through to "".
                Method method = plugin.getClass().getDeclaredMethod(function);
                return (String) method.invoke(plugin);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return "";
    }
}
