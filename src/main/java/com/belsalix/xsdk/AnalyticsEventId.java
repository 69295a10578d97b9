package com.belsalix.xsdk;

/**
 * The event ids an analytics plugin maps to its own; the plugins here keep none.
 */
public class AnalyticsEventId {
}
