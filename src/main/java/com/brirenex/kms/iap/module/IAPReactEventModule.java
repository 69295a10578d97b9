/*
 * Routes IAP events to the JS side of the IAP view's React instance. Events are held in IAPService
 * until that side has reported init and has a context, and sendEvents then delivers them in one
 * pass.
 */
package com.brirenex.kms.iap.module;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.brirenex.kms.iap.IAPService;

import java.util.HashMap;
import java.util.Iterator;

public class IAPReactEventModule {
    /**
     * Events raised before the IAP view reports init success, or with no React context, are stored
     * in IAPService instead of being emitted.
     */
    public static void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        if (!IAPService.getInstance().isInitSuccess() || reactContext == null) {
            IAPService.getInstance().setEvent(eventName, params);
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
            // The iteration order of a HashMap is unspecified, so stored events are not emitted in
            // the order they were raised, and the map holds only one params object per event name.
            Iterator i = eventMap.keySet().iterator();
            while (i.hasNext()) {
                String eventName = (String) i.next();
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, eventMap.get(eventName));
            }
            IAPService.getInstance().clearEvents();
        }
    }
}
