/*
 * Two outcomes of a login, each carrying a code and a message.
 */
package com.belsalix.xsdk;

/**
 * The result of a plugin's login.
 */
public interface ILoginCallback {
    void onSuccessed(int code, String msg);

    void onFailed(int code, String msg);
}
