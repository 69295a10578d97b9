/*
 * Exposes native methods to JavaScript under a fixed module name. The JS view calls them to report
 * its init result, a button click and a close request, each passed straight to the WebService
 * singleton, and to log analytics events. Analytics logging sends a type and a JSON string to
 * every registered analytics plugin that reports support for the call, invoking the method by
 * reflection.
 */
package com.brirenex.kms.web.module;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceAnalytics;
import com.brirenex.kms.web.WebService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.annotation.Nonnull;

public class WebReactJavaModule extends ReactContextBaseJavaModule {
    private Context context;

    public WebReactJavaModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Nonnull
    @Override
    public String getName() {
        // React Native registers the module under this exact string, so renaming it breaks lookups
        // from the JS bundle.
        return "WebReactJavaModule";
    }

    @ReactMethod
    public void onViewInitSuccess(boolean success) {
        WebService.getInstance().initSuccessed(success);
    }

    @ReactMethod
    public void onViewButtonClicked(String key, String btnKey) {
        WebService.getInstance().onViewButtonClicked(key, btnKey);
    }

    @ReactMethod
    public void tryCloseView() {
        WebService.getInstance().tryCloseView();
    }

    @ReactMethod
    public void analyticsLogEventWithJson(String type, String json) {
        Hashtable<String, InterfaceAnalytics> plugins = AgentManger.getInstance().getAnalyticsPlugins();
        // An empty plugin table means the event is logged nowhere.
        if (plugins.size() > 0) {
            for (Object key : plugins.keySet()) {
                InterfaceAnalytics plugin = plugins.get(key);
                // The support check runs first so plugins without the function are skipped without
                // a reflection attempt.
                if (plugin.isSupportFunction("logEventWithJsonString")) {
                    try {
                        // getDeclaredMethod only finds a method declared on the plugin's own
                        // class, not one inherited from a superclass; a missing or failing method
                        // is printed and the loop moves on to the next plugin.
                        Method method = plugin.getClass().getDeclaredMethod("logEventWithJsonString", String.class, String.class);
                        method.invoke(plugin, type, json);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }
}
