/*
 * Its single method receives the code and message of an ad result together with the ad instance
 * id.
 */
package com.brirenex.kms.ads;

/**
 * 调用方的广告回调，instanceid为广告实例id
 */
public interface AdCallback {
    void onVideoResult(String instanceid, int code, String msg);
}
