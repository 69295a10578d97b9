// Stand-in for React Native's ReactInstanceManager: no JS runs; starting it (via
// ReactRootView.startReactApplication) makes one ReactApplicationContext holding the native modules
// of the given packages. Host lifecycle calls track the current activity and state.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;

public class ReactInstanceManager {
    private final ReactInstanceManagerBuilder config;
    private Activity currentActivity;
    private LifecycleState state;
    private ReactApplicationContext context;

    ReactInstanceManager(ReactInstanceManagerBuilder config) {
        this.config = config;
        this.currentActivity = config.currentActivity;
        this.state = config.initialLifecycleState;
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    /** Creates the context and the packages' modules once. */
    void start() {
        // Runs synchronously on the caller's thread, so getCurrentReactContext is set as soon as
        // startReactApplication returns; React Native builds the context in the background after
        // loading the JS bundle.
        if (context != null) return;
        Context base = config.application != null ? config.application : currentActivity;
        ReactApplicationContext ctx = new ReactApplicationContext(base);
        ctx.setCurrentActivity(currentActivity);
        for (ReactPackage p : config.packages) ctx.addNativeModules(p.createNativeModules(ctx));
        context = ctx;
    }

    public ReactContext getCurrentReactContext() {
        return context;
    }

    public LifecycleState getLifecycleState() {
        return state;
    }

    public void onHostResume(Activity activity) {
        setActivity(activity);
        state = LifecycleState.RESUMED;
    }

    public void onHostPause(Activity activity) {
        state = LifecycleState.BEFORE_RESUME;
    }

    public void onHostDestroy(Activity activity) {
        if (activity == currentActivity) setActivity(null);
        state = LifecycleState.BEFORE_CREATE;
    }

    /** No module here listens for activity results or intents. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }

    /** Releases the context and its modules; the instance is not used again. */
    public void destroy() {
        setActivity(null);
        context = null;
        state = LifecycleState.BEFORE_CREATE;
    }

    private void setActivity(Activity activity) {
        currentActivity = activity;
        if (context != null) context.setCurrentActivity(activity);
    }
}
