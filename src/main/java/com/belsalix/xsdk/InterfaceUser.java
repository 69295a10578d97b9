/*
 * Account contract with login and logout; whether an extra function is supported is asked by its
 * name.
 */
package com.belsalix.xsdk;

/**
 * A user (account) plugin. Its action results go to PluginCallback.onActionResult.
 */
public interface InterfaceUser {
    void login();

    void logout();

    boolean isSupportFunction(String funcName);

    String getPluginName();
}
