/*
 * Asks whether verification is supported, runs it, then reads its token.
 */
package com.belsalix.xsdk;

/**
 * A verification (captcha) plugin.
 */
public interface InterfaceVerification {
    boolean isSupportVerify();

    void verify();

    String getVerificationToken();
}
