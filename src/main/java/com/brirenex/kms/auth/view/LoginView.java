package com.brirenex.kms.auth.view;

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
import com.brirenex.kms.auth.module.AuthReactJavaModule;
import com.brirenex.kms.core.ActivityListener;
import com.brirenex.kms.core.CoreWrapper;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Hosts the React Native login module over an Activity's content. isShow tracks whether the root
 * view has been added.
 */
public class LoginView {

    Activity mActivity;

    private ReactRootView mReactRootView;
    private ReactInstanceManager mReactInstanceManager;

    private boolean isShow = false;

    /**
     * Registers AuthReactJavaModule, the JS bundle's way back to AuthService.
     */
    private static class AuthReactPackage implements ReactPackage {
        @Override
        public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
            return Collections.<NativeModule>singletonList(new AuthReactJavaModule(reactContext));
        }
    }

    public LoginView(Activity activity) {
        mActivity = activity;
    }

    /**
     * Builds a new root view and React instance for the given activity. Each call registers
     * another lifecycle listener with CoreWrapper.
     */
    public boolean initLoginView(Activity activity) {
        if (activity != mActivity) {
            mActivity = activity;
        }
        mReactRootView = new ReactRootView(mActivity);
        if (mReactRootView != null) {
            ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                    .setApplication(mActivity.getApplication())
                    .setCurrentActivity(mActivity)
                    .setBundleAssetName("kms/auth.android.bundle")
                    .setJSMainModulePath("auth_index")
                    .addPackages(Collections.<ReactPackage>singletonList(new AuthReactPackage()))
                    .setUseDeveloperSupport(false)
                    .setInitialLifecycleState(LifecycleState.RESUMED);

            // A downloaded bundle takes precedence over the one in assets
            String bundlePath = CoreWrapper.getModulesDynamicBundlePath() + "/kms/auth.android.bundle";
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
            mReactRootView.startReactApplication(mReactInstanceManager, "kms.auth", null);
            return true;
        }
        return false;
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
    public void showLoginView(Activity activity) {
        if (activity != mActivity) {
            mActivity = activity;
            initLoginView(mActivity);
        }
        if (isShow) {
            return;
        }
        try {
            // A root view that already has a parent is not added again.
            if (mReactRootView != null && (ViewGroup) mReactRootView.getParent() != null) {
                return;
            }
        } catch (RuntimeException e) {
            return;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mActivity.addContentView(mReactRootView, params);
        isShow = true;
    }

    /**
     * Detaches the root view. isShow is cleared only when a parent was found and the removal did
     * not throw.
     */
    public void tryCloseLoginView() {
        if (!isShow) {
            return;
        }
        try {
            if (mReactRootView != null) {
                ViewGroup parent = (ViewGroup) mReactRootView.getParent();
                if (parent != null) {
                    parent.removeView(mReactRootView);
                    isShow = false;
                }
            }
        } catch (RuntimeException e) {
        }
    }
}
