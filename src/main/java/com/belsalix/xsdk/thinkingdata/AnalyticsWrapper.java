/*
 * A lazily created singleton whose getThinkingData builds a TDConfig from the stored activity and
 * developer info on every call and returns the SDK instance for it. PluginWrapper.init must have
 * run, since the activity and both keys come from it. A missing key is passed to TDConfig as null.
 */
package com.belsalix.xsdk.thinkingdata;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.belsalix.xsdk.PluginWrapper;

import java.util.Hashtable;

/**
 * Hands out the default ThinkingData SDK instance, configured from the developer info: the app
 * id "TAAppId" and the server address "TAServerUrl".
 */
public class AnalyticsWrapper {
    private static AnalyticsWrapper mInstance;

    public static AnalyticsWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new AnalyticsWrapper();
        }
        return mInstance;
    }

    public ThinkingAnalyticsSDK getThinkingData() {
        Hashtable<String, String> devInfo = PluginWrapper.getDeveloperInfo();
        TDConfig config = TDConfig.getInstance(PluginWrapper.getActivity(), devInfo.get("TAAppId"), devInfo.get("TAServerUrl"));
        return ThinkingAnalyticsSDK.sharedInstance(config);
    }
}
