/*
 * Typed reads of remote values by key, with defaults loaded from an Android resource id.
 */
package com.belsalix.xsdk;

/**
 * A remote-config plugin.
 */
public interface InterfaceRemoteConfig {
    boolean getBoolean(String key);

    String getString(String key);

    double getDouble(String key);

    long getLong(String key);

    void setDefaults(int resourceId);
}
