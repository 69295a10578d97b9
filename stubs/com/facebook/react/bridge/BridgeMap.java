// Part of the React Native stand-in: the one WritableMap implementation (insertion-ordered).
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class BridgeMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean hasKey(String name) { return values.containsKey(name); }
    /**
     * A missing key counts as null here, and getString returns null for it; React Native's
     * ReadableNativeMap throws NoSuchKeyException for a missing key.
     */
    public boolean isNull(String name) { return values.get(name) == null; }
    public String getString(String name) { return (String) values.get(name); }
    public int getInt(String name) { return ((Number) values.get(name)).intValue(); }
    public double getDouble(String name) { return ((Number) values.get(name)).doubleValue(); }
    public boolean getBoolean(String name) { return (Boolean) values.get(name); }
    public ReadableMap getMap(String name) { return (ReadableMap) values.get(name); }
    public ReadableArray getArray(String name) { return (ReadableArray) values.get(name); }

    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) out.put(e.getKey(), BridgeArray.unwrap(e.getValue()));
        return out;
    }

    public void putString(String key, String value) { values.put(key, value); }
    public void putInt(String key, int value) { values.put(key, (double) value); }
    public void putDouble(String key, double value) { values.put(key, value); }
    public void putBoolean(String key, boolean value) { values.put(key, value); }
    public void putNull(String key) { values.put(key, null); }
    public void putMap(String key, ReadableMap value) { values.put(key, value); }
    public void putArray(String key, ReadableArray value) { values.put(key, value); }

    @Override
    public String toString() { return String.valueOf(ReactContext.toJson(this)); }
}
