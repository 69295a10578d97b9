/*
 * Splits IAP plugin results by code: 9 hands the message to IAPService.getSkuCallback and sends
 * nothing to JS, while every other code becomes an IAP_NATIVE_PAY_RESULT event with code and msg.
 */
package com.brirenex.kms.iap.module;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.belsalix.xsdk.InterfaceIAP;
import com.belsalix.xsdk.PluginCallback;
import com.brirenex.kms.iap.IAPService;

/**
 * Results of the IAP plugins: the SKU price list (code 9) goes to IAPService; every other code is
 * a pay result and goes to the JS side, which answers with onKMSPaySuccess or onKMSPayFailed.
 */
public class XsdkActionCallback implements PluginCallback {
    @Override
    public void onPayResult(InterfaceIAP plugin, int code, String msg) {
        if (code == 9) {
            IAPService.getInstance().getSkuCallback(msg);
            return;
        }
        WritableMap params = Arguments.createMap();
        params.putInt("code", code);
        params.putString("msg", msg);
        // This goes through IAPReactEventModule, so a pay result that arrives before the IAP view
        // reports init success is stored and emitted later.
        IAPReactEventModule.sendEvent(IAPService.getInstance().getCurrentReactContext(), "IAP_NATIVE_PAY_RESULT", params);
    }
}
