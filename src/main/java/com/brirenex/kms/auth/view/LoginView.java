/*
 * Binds the shared ReactView host to the auth bundle. The name "auth" picks the bundle file, the
 * main module path and the component, and createModule gives each new React instance its own
 * AuthReactJavaModule.
 */
package com.brirenex.kms.auth.view;

import android.app.Activity;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.brirenex.kms.auth.module.AuthReactJavaModule;
import com.brirenex.kms.core.ReactView;

/**
 * Hosts the React Native login module (bundle kms/auth.android.bundle) over an Activity's content;
 * AuthReactJavaModule is the JS bundle's way back to AuthService.
 */
public class LoginView extends ReactView {

    public LoginView(Activity activity) {
        super(activity, "auth");
    }

    @Override
    protected NativeModule createModule(ReactApplicationContext reactContext) {
        return new AuthReactJavaModule(reactContext);
    }

    /**
     * This rebuilds the React instance for this activity and always returns true, because
     * ReactView.init does.
     */
    public boolean initLoginView(Activity activity) {
        return init(activity);
    }

    public void showLoginView(Activity activity) {
        show(activity);
    }

    public void tryCloseLoginView() {
        close();
    }
}
