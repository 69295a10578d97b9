/*
 * Customer-service contract: user info as a string table, and start.
 */
package com.belsalix.xsdk;

import java.util.Hashtable;

/**
 * A customer-service plugin.
 */
public interface InterfaceService {
    void setUserInfo(Hashtable<String, String> userInfo);

    void start();
}
