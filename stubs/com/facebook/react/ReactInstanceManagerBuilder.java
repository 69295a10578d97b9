// Stand-in for React Native's ReactInstanceManagerBuilder: collects the setters the project calls;
// bundle, module path and developer-support settings are only kept (no JS runs).
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.common.LifecycleState;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManagerBuilder {
    final List<ReactPackage> packages = new ArrayList<>();
    Application application;
    Activity currentActivity;
    String bundleAssetName, jsBundleFile, jsMainModulePath;
    boolean useDeveloperSupport;
    LifecycleState initialLifecycleState = LifecycleState.BEFORE_CREATE;

    public ReactInstanceManagerBuilder setApplication(Application application) {
        this.application = application;
        return this;
    }

    public ReactInstanceManagerBuilder setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
        return this;
    }

    public ReactInstanceManagerBuilder setBundleAssetName(String name) {
        this.bundleAssetName = name;
        return this;
    }

    public ReactInstanceManagerBuilder setJSBundleFile(String path) {
        this.jsBundleFile = path;
        return this;
    }

    public ReactInstanceManagerBuilder setJSMainModulePath(String path) {
        this.jsMainModulePath = path;
        return this;
    }

    public ReactInstanceManagerBuilder addPackage(ReactPackage reactPackage) {
        packages.add(reactPackage);
        return this;
    }

    public ReactInstanceManagerBuilder addPackages(List<? extends ReactPackage> reactPackages) {
        packages.addAll(reactPackages);
        return this;
    }

    public ReactInstanceManagerBuilder setUseDeveloperSupport(boolean use) {
        this.useDeveloperSupport = use;
        return this;
    }

    public ReactInstanceManagerBuilder setInitialLifecycleState(LifecycleState state) {
        this.initialLifecycleState = state;
        return this;
    }

    public ReactInstanceManager build() {
        // Nothing is checked here; React Native's build rejects a missing application and, without
        // developer support, a missing bundle.
        return new ReactInstanceManager(this);
    }
}
