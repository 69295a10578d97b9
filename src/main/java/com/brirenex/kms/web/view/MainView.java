/*
 * Hosts a React Native root view inside an activity and drives a web-browser screen in the bundle
 * through events. initWebBrowserView builds the root view and React instance, preferring a
 * downloaded bundle; showWebBrowserView attaches the view centred over the activity content, and
 * tryCloseWebBrowserView removes it. The three show methods first send their URL and options as an
 * event through WebReactEventModule, then attach the view. mActivity, mReactInstanceManager and
 * isShow are shared state: the lifecycle listener reads the first two when it fires, and isShow
 * guards against attaching twice.
 */
package com.brirenex.kms.web.view;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactRootView;
import com.facebook.react.WebBrowserPackageList;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;
import com.brirenex.kms.core.ActivityListener;
import com.brirenex.kms.core.CoreWrapper;
import com.brirenex.kms.web.module.WebReactEventModule;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public class MainView {

    /**
     * Current host activity; replaced whenever a different one is passed in.
     */
    Activity mActivity;

    private ReactRootView mReactRootView;
    private ReactInstanceManager mReactInstanceManager;

    /**
     * Set only after the root view is added to an activity, and cleared only when a parent was
     * found and the view removed.
     */
    private boolean isShow = false;

    public MainView(Activity activity) {
        mActivity = activity;
    }

    /**
     * Builds a new root view and React instance for the given activity, releasing the previous
     * instance. The lifecycle listener is registered with CoreWrapper on the first call only.
     */
    public boolean initWebBrowserView(Activity activity) {
        if (activity != mActivity) {
            mActivity = activity;
        }
        mReactRootView = new ReactRootView(mActivity);
        if (mReactRootView != null) {
            // Developer support is off, so code comes from the packaged asset or the file below
            // instead of a development server.
            ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                    .setApplication(mActivity.getApplication())
                    .setCurrentActivity(mActivity)
                    .setBundleAssetName("kms/web.android.bundle")
                    .setJSMainModulePath("web_index")
                    .addPackages(new WebBrowserPackageList(mActivity).getPackages())
                    .setUseDeveloperSupport(false)
                    .setInitialLifecycleState(LifecycleState.RESUMED);

            // A downloaded bundle takes precedence over the one in assets
            String bundlePath = CoreWrapper.getModulesDynamicBundlePath() + "/kms/web.android.bundle";
            if (new File(bundlePath).exists()) {
                builder = builder.setJSBundleFile(bundlePath);
            }

            // The old instance is destroyed before its replacement is built, so a MainView keeps a
            // single live React instance.
            boolean isFirstInstance = mReactInstanceManager == null;
            if (!isFirstInstance) {
                mReactInstanceManager.destroy();
            }
            mReactInstanceManager = builder.build();
            // Forwards host lifecycle, activity results and intents to React Native. The callbacks
            // read mActivity and mReactInstanceManager when they run, so they follow later changes.
            if (isFirstInstance) CoreWrapper.addListener(new ActivityListener() {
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
            // The component name must match the one registered in the JS bundle; initial props are
            // null, so the URL and options reach JS only through events.
            mReactRootView.startReactApplication(mReactInstanceManager, "kms.web", null);
            return true;
        }
        return false;
    }

    public ReactContext getCurrentReactContext() {
        // Returns null until an instance is built and while that instance is still creating its
        // context, which makes sendEvent store the event instead of emitting it.
        if (mReactInstanceManager != null) {
            return mReactInstanceManager.getCurrentReactContext();
        }
        return null;
    }

    /**
     * Attaches the root view at most once while shown. A different activity causes the view to be
     * detached from the old one and a full rebuild before attaching.
     */
    public void showWebBrowserView(Activity activity) {
        // The instance was built with the old activity as current, so a new activity gets a detach
        // and a full rebuild.
        if (activity != mActivity) {
            tryCloseWebBrowserView();
            mActivity = activity;
            initWebBrowserView(mActivity);
        }
        // Both checks stop the same root view from being added twice, which Android rejects
        // because a view can have only one parent.
        if (isShow) {
            return;
        }
        try {
            if (mReactRootView != null && mReactRootView.getParent() != null) {
                return;
            }
        } catch (RuntimeException e) {
            return;
        }
        // WRAP_CONTENT with CENTER gravity sizes the view to its content and centres it over the
        // activity's existing content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mActivity.addContentView(mReactRootView, params);
        isShow = true;
    }

    public void showWebBox(Activity activity, String url, HashMap<String, HashMap<String, String>> buttons, HashMap<String, String> viewInfo) {
        // Builds the payload: URL, a Buttons map with each button's string fields copied, and a
        // ViewInfo map; null buttons or viewInfo give empty maps rather than missing keys.
        // Example: buttons {ok: {title: OK}} becomes Buttons.ok.title = OK.
        WritableMap params = Arguments.createMap();
        params.putString("URL", url);
        WritableMap buttonMaps = Arguments.createMap();
        if (buttons != null) {
            Iterator tempIterator = buttons.keySet().iterator();
            while (tempIterator.hasNext()) {
                String key = (String) tempIterator.next();
                HashMap<String, String> tempInfo = buttons.get(key);
                WritableMap infoMap = Arguments.createMap();
                Iterator infoIterator = tempInfo.keySet().iterator();
                while (infoIterator.hasNext()) {
                    String info = (String) infoIterator.next();
                    infoMap.putString(info, tempInfo.get(info));
                }
                buttonMaps.putMap(key, infoMap);
            }
        }
        params.putMap("Buttons", buttonMaps);
        WritableMap viewInfoMap = Arguments.createMap();
        if (viewInfo != null) {
            Iterator tempIterator = viewInfo.keySet().iterator();
            while (tempIterator.hasNext()) {
                String key = (String) tempIterator.next();
                viewInfoMap.putString(key, viewInfo.get(key));
            }
        }
        params.putMap("ViewInfo", viewInfoMap);
        // The event is sent before the view is shown, so on a first show without a context it is
        // stored in WebService rather than emitted.
        WebReactEventModule.sendEvent(getCurrentReactContext(), "WEB_NATIVE_SHOW_WEBBOX", params);
        showWebBrowserView(activity);
    }

    public void openWebLink(Activity activity, String url) {
        // Sends only the URL under its own event name, then shows the view the same way as
        // showWebBox.
        WritableMap params = Arguments.createMap();
        params.putString("URL", url);
        WebReactEventModule.sendEvent(getCurrentReactContext(), "WEB_NATIVE_OPEN_LINK", params);
        showWebBrowserView(activity);
    }

    public void showWebScene(Activity activity, String url) {
        // Same two steps as openWebLink, differing only in the event name the bundle receives.
        WritableMap params = Arguments.createMap();
        params.putString("URL", url);
        WebReactEventModule.sendEvent(getCurrentReactContext(), "WEB_NATIVE_SHOW_WEB_SCENE", params);
        showWebBrowserView(activity);
    }

    public void tryCloseWebBrowserView() {
        // Does nothing unless shown; if the view has no parent, isShow stays true and later show
        // calls return early.
        if (!isShow) {
            return;
        }
        // Runtime errors from the cast or the removal are swallowed, leaving isShow as it was.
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
