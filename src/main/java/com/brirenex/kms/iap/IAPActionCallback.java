/*
 * Callbacks for IAP results. Pay and order replacement each have a success and a failure method,
 * while the SKU and subscription results carry a flag instead.
 */
package com.brirenex.kms.iap;

import java.util.List;

/**
 * Results of the IAP service: pay, replace order, SKU prices and subscriptions.
 */
public interface IAPActionCallback {
    void onGetSKUSuccessed(boolean payEnabled, String skuDetails);

    void onReplaceOrderSuccessed();

    void onPaySuccessed();

    void onReplaceOrderFailed(int errorID, String err);

    void onPayFailed(int errorID, String err);

    void onGetSubscriptioResult(boolean isSucceed, List shareDatas);
}
