/*
 * A single call that turns a parameter string into a result string.
 */
package com.belsalix.xsdk;

/**
 * A risk-control plugin.
 */
public interface InterfaceRiskControl {
    String getRiskControlResult(String param);
}
