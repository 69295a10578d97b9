/*
 * Payment contract: payForProduct starts a purchase from a string table, and an order can later be
 * read back by its order number.
 */
package com.belsalix.xsdk;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * A payment plugin. Its pay results go to PluginCallback.onPayResult.
 */
public interface InterfaceIAP {
    void payForProduct(Hashtable<String, String> payInfo);

    HashMap<String, String> getOrderInfoByOrderNo(String orderNo);

    boolean isSupportFunction(String funcName);

    String getPluginName();
}
