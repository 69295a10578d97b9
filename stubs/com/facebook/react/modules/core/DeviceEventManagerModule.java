// Stand-in for React Native's DeviceEventManagerModule: only its RCTDeviceEventEmitter JS module
// type (ReactContext.getJSModule gives the logging implementation).
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
