/*
 * The callback has one method per outcome of each AuthService action. Most successes and failures
 * carry a raw HashMap of the fields reported. Login failure, logout failure and multiple-login
 * failure carry a code or reason with a message instead.
 */
package com.brirenex.kms.auth;

import java.util.HashMap;

/**
 * The results of the AuthService calls, as the JS login module reports them.
 */
public interface AuthActionCallback {
    void onLoginSuccessed(HashMap p);

    void onLoginFailed(int code, String msg);

    void onBindingSuccessed(HashMap p);

    void onBindingFailed(HashMap p);

    void onUnbindingSuccessed(HashMap p);

    void onUnbindingFailed(HashMap p);

    void onLogoutSuccessed();

    void onLogoutFailed(String msg);

    void onUploadUserDataSuccessed(HashMap p);

    void onUploadUserDataFailed(HashMap p);

    void onGetUserDataSuccessed(HashMap p);

    void onGetUserDataFailed(HashMap p);

    void onDeleteUserDataSuccessed(HashMap p);

    void onDeleteUserDataFailed(HashMap p);

    void onRealNameChecked(boolean realname, HashMap userInfo);

    void onHeaderInfos(HashMap p);

    void onMultipleLoginSuccessed(HashMap accounts);

    void onMultipleLoginFailed(int reason, String logs);

    void onGetBindInfoCallback(HashMap bindingInfo);
}
