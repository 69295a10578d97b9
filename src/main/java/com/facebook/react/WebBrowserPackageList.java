/*
 * Supplies the native packages for the web browser's React instance. getPackages returns one
 * inline package whose createNativeModules makes a WebReactJavaModule for each React context and
 * which registers no view managers.
 */
package com.facebook.react;

import android.app.Activity;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.brirenex.kms.web.module.WebReactJavaModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The native packages of the web browser's React instance: one package registering
 * WebReactJavaModule, which the web bundle calls.
 */
public class WebBrowserPackageList {
    /**
     * Takes the host activity as generated package lists take the application; no package here
     * needs it.
     */
    public WebBrowserPackageList(Activity activity) {
    }

    /**
     * A new list and a new package are made on every call, and React calls createNativeModules per
     * context, so each rebuilt instance gets its own WebReactJavaModule.
     */
    public ArrayList<ReactPackage> getPackages() {
        ArrayList<ReactPackage> packages = new ArrayList<>();
        packages.add(new ReactPackage() {
            @Override
            public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                List<NativeModule> modules = new ArrayList<>();
                modules.add(new WebReactJavaModule(reactContext));
                return modules;
            }

            @Override
            public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
                // The web bundle uses no custom native views, so no view managers are registered.
                return Collections.emptyList();
            }
        });
        return packages;
    }
}
