/*
 * What an analytics plugin exposes: developer info and debug settings, a session, event logging
 * with optional string parameters, and timed events bracketed by begin and end calls with the same
 * name. AgentManger hands these plugins out by name or all together.
 */
package com.belsalix.xsdk;

import java.util.Hashtable;

/**
 * An analytics plugin.
 */
public interface InterfaceAnalytics {
    void configDeveloperInfo(Hashtable<String, String> devInfo);

    void setDebugMode(boolean isDebugMode);

    void setCaptureUncaughtException(boolean isEnabled);

    void startSession(String gameServer);

    void stopSession();

    void setSessionContinueMillis(int millis);

    void setDefaultProperties(Hashtable<String, String> defaultProperties);

    void login(String accountID);

    void logEvent(String eventName);

    void logEvent(String eventName, Hashtable<String, String> paramMap);

    void logEvent(String eventName, Hashtable<String, String> paramMap, int defaultParams);

    void logTimedEventBegin(String eventName);

    void logTimedEventEnd(String eventName);

    boolean isSupportFunction(String funcName);

    AnalyticsEventId getEventIdList();

    String getSDKVersion();

    String getPluginVersion();

    String getPluginName();
}
