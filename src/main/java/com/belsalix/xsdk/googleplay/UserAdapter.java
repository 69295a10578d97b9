/*
 * Constructing this adapter sets up SDKWrapper with the adapter and a login callback. Login,
 * logout, review, referrer lookups and token or id reads are each passed to that singleton. Every
 * result, whether from the callback or from SDKWrapper calling actionResult, ends in
 * UserWrapper.onActionResult with this plugin as the source, so every callback PluginWrapper holds
 * sees it.
 */
package com.belsalix.xsdk.googleplay;

import android.app.Activity;
import android.content.Context;

import com.belsalix.xsdk.ILoginCallback;
import com.belsalix.xsdk.InterfaceUser;
import com.belsalix.xsdk.PluginWrapper;
import com.belsalix.xsdk.UserWrapper;

import java.lang.reflect.Method;

/**
 * The googleplay user plugin: Google sign-in, review and install referrer through SDKWrapper.
 * Results reach the KMS modules through UserWrapper.onActionResult.
 */
public class UserAdapter implements InterfaceUser {
    private Activity mActivity;

    /**
     * The sign-in result (2 success, 5 failure) becomes this plugin's action result.
     */
    private ILoginCallback mLoginCallback = new ILoginCallback() {
        @Override
        public void onSuccessed(int code, String msg) {
            // Both branches send the code on unchanged, so receivers tell success from failure
            // only by its value.
            actionResult(code, msg);
        }

        @Override
        public void onFailed(int code, String msg) {
            actionResult(code, msg);
        }
    };

    /**
     * The context must be an Activity, or the cast throws ClassCastException.
     */
    public UserAdapter(Context context) {
        mActivity = (Activity) context;
        // The developer info comes from PluginWrapper, so init there must come first.
        SDKWrapper.getInstance().initSDK(mActivity, PluginWrapper.getDeveloperInfo(), this, mLoginCallback);
    }

    @Override
    public void login() {
        // The same callback instance serves every login, so each attempt reports through
        // actionResult.
        SDKWrapper.getInstance().userLogin(mActivity, mLoginCallback);
    }

    @Override
    public void logout() {
        SDKWrapper.getInstance().userLogout();
    }

    @Override
    public boolean isSupportFunction(String funcName) {
        // Public methods of this class, Object's included, count as supported. For example,
        // "gotoReview" and "getUserId" give true, and a name not declared here gives false.
        for (Method method : UserAdapter.class.getMethods()) {
            if (method.getName().equals(funcName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getPluginName() {
        return SDKWrapper.getInstance().getPluginName();
    }

    public void gotoReview() {
        SDKWrapper.getInstance().gotoReview();
    }

    public String getParamFromReferrer(String key) {
        return SDKWrapper.getInstance().getParamsFromReferrer(key);
    }

    public String getAccessToken() {
        return SDKWrapper.getInstance().getAccessToken();
    }

    public String getUserId() {
        return SDKWrapper.getInstance().getUserId();
    }

    /**
     * Called by SDKWrapper (review results 23/24) and by the sign-in callback above.
     */
    public void actionResult(int code, String msg) {
        UserWrapper.onActionResult(this, code, msg);
    }
}
