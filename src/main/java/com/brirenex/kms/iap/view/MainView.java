package com.brirenex.kms.iap.view;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.brirenex.kms.core.ActivityListener;
import com.brirenex.kms.core.CoreWrapper;
import com.brirenex.kms.iap.module.IAPReactJavaModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hosts the React Native payment view over an Activity's content. isShow tracks whether the root
 * view has been added.
 */
public class MainView {

    Activity mActivity;

    private ReactRootView mReactRootView;
    private ReactInstanceManager mReactInstanceManager;

    private boolean isShow = false;

    public MainView(Activity activity) {
        mActivity = activity;
    }

    /**
     * Registers the JS-callable IAPReactJavaModule.
     */
    private static class IAPReactPackage implements ReactPackage {
        @Override
        public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
            List<NativeModule> modules = new ArrayList<>();
            modules.add(new IAPReactJavaModule(reactContext));
            return modules;
        }
    }

    /**
     * Builds a new root view and React instance for the given activity. Each call registers
     * another lifecycle listener with CoreWrapper.
     */
    public boolean initMainView(Activity activity) {
        if (activity != mActivity) {
            mActivity = activity;
        }
        mReactRootView = new ReactRootView(mActivity);
        ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                .setApplication(mActivity.getApplication())
                .setCurrentActivity(mActivity)
                .setBundleAssetName("kms/iap.android.bundle")
                .setJSMainModulePath("iap_index")
                .addPackages(Collections.<ReactPackage>singletonList(new IAPReactPackage()))
                .setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.RESUMED);

        // A downloaded bundle takes precedence over the one in assets
        String bundlePath = CoreWrapper.getModulesDynamicBundlePath() + "/kms/iap.android.bundle";
        if (new File(bundlePath).exists()) {
            builder = builder.setJSBundleFile(bundlePath);
        }

        mReactInstanceManager = builder.build();
        // Forwards host lifecycle, activity results and intents to React Native.
        CoreWrapper.addListener(new ActivityListener() {
            @Override
            public void onResume() {
                if (mReactInstanceManager != null) {
                    mReactInstanceManager.onHostResume(mActivity);
                }
            }

            @Override
            public void onPause() {
                if (mReactInstanceManager != null) {
                    mReactInstanceManager.onHostPause(mActivity);
                }
            }

            @Override
            public void onRestart() {

            }

            @Override
            public void onDestroy() {
                if (mReactInstanceManager != null) {
                    mReactInstanceManager.onHostDestroy(mActivity);
                }
            }

            @Override
            public void onStop() {

            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (mReactInstanceManager != null) {
                    mReactInstanceManager.onActivityResult(mActivity, requestCode, resultCode, data);
                }
            }

            @Override
            public void onNewIntent(Intent data) {
                if (mReactInstanceManager != null) {
                    mReactInstanceManager.onNewIntent(data);
                }
            }
        });
        // The component name must match the one registered by the JavaScript bundle.
        mReactRootView.startReactApplication(mReactInstanceManager, "kms.iap", null);
        return true;
    }

    public ReactContext getCurrentReactContext() {
        if (mReactInstanceManager != null) {
            return mReactInstanceManager.getCurrentReactContext();
        }
        return null;
    }

    /**
     * Attaches the root view at most once while shown. A different activity causes a full rebuild
     * before attaching.
     */
    public void showIAPView(Activity activity) {
        if (activity != mActivity) {
            mActivity = activity;
            initMainView(mActivity);
        }
        if (isShow) {
            return;
        }
        if (mReactRootView.getParent() != null) {
            return;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mActivity.addContentView(mReactRootView, params);
        isShow = true;
    }

    /**
     * Detaches the root view.
     */
    public void tryCloseIAPView() {
        if (!isShow) {
            return;
        }
        ViewGroup parent = (ViewGroup) mReactRootView.getParent();
        if (parent != null) {
            parent.removeView(mReactRootView);
        }
        isShow = false;
    }
}
