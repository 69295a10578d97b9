// Stand-in for React Native's ReactContext: holds the current activity and the native modules the
// packages created; no JS runs, so getJSModule(RCTDeviceEventEmitter.class).emit reports each event
// as Log.i("RCTDeviceEventEmitter", name + " " + json).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper {
    private final List<NativeModule> modules = new ArrayList<>();
    private final RCTDeviceEventEmitter emitter =
            (name, data) -> Log.i("RCTDeviceEventEmitter", name + " " + toJson(data));
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Used by the instance manager as the host activity changes. */
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /** Used by the instance manager when it creates the packages' modules. */
    public void addNativeModules(List<? extends NativeModule> list) {
        modules.addAll(list);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> cls) {
        for (NativeModule m : modules) {
            if (cls.isInstance(m)) return cls.cast(m);
        }
        return null;
    }

    /** Only the device event emitter exists here. */
    public <T> T getJSModule(Class<T> cls) {
        // Any class other than RCTDeviceEventEmitter fails this cast with ClassCastException;
        // React Native returns a proxy for any JS module interface.
        return cls.cast(emitter);
    }

    /** Maps become JSONObject, arrays JSONArray; strings, numbers, booleans as they are. */
    static Object toJson(Object data) {
        if (data instanceof ReadableMap) data = ((ReadableMap) data).toHashMap();
        if (data instanceof ReadableArray) data = ((ReadableArray) data).toArrayList();
        return data == null ? null : JSONObject.wrap(data);
    }
}
