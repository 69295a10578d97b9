// Part of the React Native stand-in: the one WritableArray implementation.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

final class BridgeArray implements WritableArray {
    /**
     * Entries are held in a plain Java list, unlike React Native's native-backed arrays, which
     * keep their contents in native memory.
     */
    private final List<Object> values = new ArrayList<>();

    public int size() { return values.size(); }
    public boolean isNull(int index) { return values.get(index) == null; }
    public String getString(int index) { return (String) values.get(index); }
    public int getInt(int index) { return ((Number) values.get(index)).intValue(); }
    public double getDouble(int index) { return ((Number) values.get(index)).doubleValue(); }
    public boolean getBoolean(int index) { return (Boolean) values.get(index); }
    public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }
    public ReadableArray getArray(int index) { return (ReadableArray) values.get(index); }

    public ArrayList<Object> toArrayList() {
        ArrayList<Object> out = new ArrayList<>();
        for (Object v : values) out.add(unwrap(v));
        return out;
    }

    public void pushString(String value) { values.add(value); }
    public void pushInt(int value) { values.add((double) value); }
    public void pushDouble(double value) { values.add(value); }
    public void pushBoolean(boolean value) { values.add(value); }
    public void pushNull() { values.add(null); }
    public void pushMap(ReadableMap value) { values.add(value); }
    public void pushArray(ReadableArray value) { values.add(value); }

    @Override
    public String toString() { return String.valueOf(ReactContext.toJson(this)); }

    static Object unwrap(Object v) {
        if (v instanceof ReadableMap) return ((ReadableMap) v).toHashMap();
        if (v instanceof ReadableArray) return ((ReadableArray) v).toArrayList();
        return v;
    }
}
