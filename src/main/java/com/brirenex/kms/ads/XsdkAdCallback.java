/*
 * Passes xsdk ad results into AdService. The reporting plugin's getId, set through setId on its
 * adapter, becomes the instance id; the code and message go on unchanged.
 */
package com.brirenex.kms.ads;

import com.belsalix.xsdk.InterfaceAds;
import com.belsalix.xsdk.PluginCallback;

/**
 * 接收XSDK广告插件的结果，按广告实例id（插件的id）交给AdService
 */
public class XsdkAdCallback implements PluginCallback {
    @Override
    public void onAdsResult(InterfaceAds plugin, int code, String msg) {
        AdService.getInstance().onVideoResult(plugin.getId(), code, msg);
    }
}
