// Stand-in for React Native's Arguments: makes the bridge's maps and arrays.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new BridgeMap();
    }

    public static WritableArray createArray() {
        return new BridgeArray();
    }
}
