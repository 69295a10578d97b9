/*
 * Hosts a module's React Native UI. init builds a fresh root view and React instance for an
 * activity, registering a lifecycle listener with CoreWrapper the first time. show attaches the
 * root view to an activity's content and rebuilds first when the activity differs. close detaches
 * it. Subclasses supply only the name that picks the bundle and component, and the native module
 * the JS calls. mActivity, mReactRootView and mReactInstanceManager are replaced together by every
 * init.
 */
package com.brirenex.kms.core;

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

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * A KMS module's React Native view over an Activity's content, as web.view.MainView hosts the web
 * one: the module's bundle "kms/NAME.android.bundle" (a downloaded copy takes precedence), its
 * JS-callable module, and the activity lifecycle handed to the React instance. isShow tracks
 * whether the root view has been added.
 */
public abstract class ReactView {
    protected Activity mActivity;
    private final String mName;
    private ReactRootView mReactRootView;
    private ReactInstanceManager mReactInstanceManager;
    private boolean isShow = false;

    /**
     * Nothing is built here; calling show with this same activity needs init to have run first, or
     * mReactRootView is still null.
     */
    protected ReactView(Activity activity, String name) {
        mActivity = activity;
        mName = name;
    }

    /** The module the JS bundle calls back into. */
    protected abstract NativeModule createModule(ReactApplicationContext reactContext);

    /**
     * Builds a new root view and React instance for the given activity, releasing the previous
     * instance. The lifecycle listener is registered with CoreWrapper on the first call only.
     */
    protected boolean init(Activity activity) {
        mActivity = activity;
        mReactRootView = new ReactRootView(mActivity);
        // React calls createNativeModules whenever an instance creates its context, so each
        // rebuild gets a new module from createModule.
        ReactPackage reactPackage = new ReactPackage() {
            @Override
            public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                return Collections.singletonList(createModule(reactContext));
            }
        };
        // For the name "auth" this gives the asset "kms/auth.android.bundle", the main module path
        // "auth_index" and, below, the component "kms.auth".
        String bundle = "kms/" + mName + ".android.bundle";
        ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                .setApplication(mActivity.getApplication())
                .setCurrentActivity(mActivity)
                .setBundleAssetName(bundle)
                .setJSMainModulePath(mName + "_index")
                .addPackages(Collections.singletonList(reactPackage))
                .setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.RESUMED);
        // When a file exists at, for example, FILES_DIR/kms/auth.android.bundle, setJSBundleFile
        // makes the instance load that file instead of the asset.
        String bundlePath = CoreWrapper.getModulesDynamicBundlePath() + "/" + bundle;
        if (new File(bundlePath).exists()) {
            builder = builder.setJSBundleFile(bundlePath);
        }
        // This must be read before mReactInstanceManager is replaced below, because it decides
        // both whether to destroy the old instance and whether to register the listener.
        boolean isFirstInstance = mReactInstanceManager == null;
        if (!isFirstInstance) {
            // The old instance is destroyed before its replacement is built, so only one instance
            // per view stays alive.
            mReactInstanceManager.destroy();
        }
        mReactInstanceManager = builder.build();
        // The callbacks read mActivity and mReactInstanceManager when they run, so they follow
        // later changes.
        if (isFirstInstance) CoreWrapper.addListener(new ActivityListener() {
            @Override
            public void onResume() {
                mReactInstanceManager.onHostResume(mActivity);
            }

            @Override
            public void onPause() {
                mReactInstanceManager.onHostPause(mActivity);
            }

            @Override
            public void onRestart() {
            }

            @Override
            public void onDestroy() {
                mReactInstanceManager.onHostDestroy(mActivity);
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                mReactInstanceManager.onActivityResult(mActivity, requestCode, resultCode, data);
            }

            @Override
            public void onNewIntent(Intent data) {
                mReactInstanceManager.onNewIntent(data);
            }
        });
        // The component name must match the one registered by the JavaScript bundle.
        mReactRootView.startReactApplication(mReactInstanceManager, "kms." + mName, null);
        return true;
    }

    public ReactContext getCurrentReactContext() {
        // Null before the first init; otherwise the instance's own context, which can also still
        // be null while it is being created.
        return mReactInstanceManager == null ? null : mReactInstanceManager.getCurrentReactContext();
    }

    /**
     * Attaches the root view at most once while shown. A different activity causes the view to be
     * detached from the old one and a full rebuild before attaching.
     */
    protected void show(Activity activity) {
        // This is a reference comparison, so any other activity object, including a recreated one,
        // triggers close and a full rebuild.
        if (activity != mActivity) {
            close();
            init(activity);
        }
        // The getParent check also stops a second addContentView when the root view is attached
        // but isShow is false.
        if (isShow || mReactRootView.getParent() != null) {
            return;
        }
        // WRAP_CONTENT with centre gravity sizes the view to its content in the middle of the
        // activity's content frame.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mActivity.addContentView(mReactRootView, params);
        isShow = true;
    }

    /** Detaches the root view. */
    protected void close() {
        // The root view and the React instance are kept, so a later show with the same activity
        // attaches the same view again without reloading.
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
