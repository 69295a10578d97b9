/*
 * Crash-report plugin contract; only a user identifier is passed to it.
 */
package com.belsalix.xsdk;

/**
 * A crash-report plugin.
 */
public interface InterfaceCrash {
    void setUserIdentifier(String userId);
}
