/*
 * Binds the shared ReactView host to the IAP bundle. The name "iap" selects kms/iap.android.bundle
 * and the component kms.iap, and every rebuilt React instance gets a new IAPReactJavaModule.
 */
package com.brirenex.kms.iap.view;

import android.app.Activity;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.brirenex.kms.core.ReactView;
import com.brirenex.kms.iap.module.IAPReactJavaModule;

/**
 * Hosts the React Native payment view (bundle kms/iap.android.bundle) over an Activity's content;
 * IAPReactJavaModule is the JS bundle's way back to IAPService.
 */
public class MainView extends ReactView {

    public MainView(Activity activity) {
        super(activity, "iap");
    }

    @Override
    protected NativeModule createModule(ReactApplicationContext reactContext) {
        return new IAPReactJavaModule(reactContext);
    }

    /**
     * This always returns true, because ReactView.init does.
     */
    public boolean initMainView(Activity activity) {
        return init(activity);
    }

    public void showIAPView(Activity activity) {
        show(activity);
    }

    public void tryCloseIAPView() {
        close();
    }
}
