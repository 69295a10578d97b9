/*
 * Sends auth events to the JavaScript side through the RCTDeviceEventEmitter module, holding them
 * in AuthService until the login view is ready. sendEvent emits one event at once or stores it.
 * sendEvents flushes a stored map once a React context exists.
 */
package com.brirenex.kms.auth.module;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.brirenex.kms.auth.AuthService;

import java.util.HashMap;
import java.util.Iterator;

public class AuthReactEventModule {
    /**
     * Events raised before the login view reports init success, or with no React context, are
     * stored in AuthService instead of being emitted.
     */
    public static void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        // Either condition alone stores the event; only when init is done and a context exists is
        // it emitted, and then it is never stored.
        if (!AuthService.getInstance().isInitSuccess() || reactContext == null) {
            AuthService.getInstance().setEvent(eventName, params);
            return;
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * Emits every stored event and then clears the store. With a null context nothing is sent and
     * the store is kept.
     */
    public static void sendEvents(ReactContext reactContext, HashMap<String, WritableMap> eventMap) {
        if (reactContext != null) {
            // HashMap iteration order is unspecified, so flushed events may not be emitted in the
            // order they were raised.
            Iterator i = eventMap.keySet().iterator();
            while (i.hasNext()) {
                String eventName = (String) i.next();
                // Events go out under their stored names, one emit per key.
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, eventMap.get(eventName));
            }
            AuthService.getInstance().clearEvents();
        }
    }
}
