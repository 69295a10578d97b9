/*
 * Shows an ad requested by Unity and reports the outcome back to Unity as JSON. showAd moves to
 * the UI thread, reads adType from the request and passes the whole request string to AdService.
 * Each video result is wrapped with that adType and the instance id, then sent through callback to
 * the Unity object and method named by SDKWrapper.
 */
package com.brirenex.kms.bridge;

import android.app.Activity;

import com.belsalix.xsdk.InterfaceAds;
import com.brirenex.kms.ads.AdCallback;
import com.brirenex.kms.ads.AdService;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsBridgeHelper {
    static Activity mActivity = null;
    static HashMap<String, InterfaceAds> hashAds = new HashMap<>();
    static HashMap<String, AdCallback> hashCallBack = new HashMap<>();
    static String MSG_XSDK_ADS = "java_XSDKADSMessage";

    public static void showAd(final String param) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // adInfo is created once per request and shared by every result callback for it.
                // If onVideoResult fires more than once, the later instanceid replaces the earlier
                // one. If the request has no adType, the parse error is printed and the ad is
                // still requested without it.
                final HashMap adInfo = new HashMap<>();
                try {
                    adInfo.put("adType",new JSONObject(param).getString("adType"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AdService.getInstance().showAd(UnityPlayer.currentActivity, param, new AdCallback() {
                    @Override
                    public void onVideoResult(String instanceid, int code, String msg) {
                        JSONObject o = new JSONObject();

                        try {
                            adInfo.put("instanceid",instanceid);
                            o.put("code",code);
                            o.put("msg",msg);
                            // The message takes the shape
                            // {"code":c,"msg":m,"data":{"adType":...,"instanceid":...}}.
                            o.put("data",new JSONObject(adInfo));
                            callback(o);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    private static void callback(JSONObject data) throws JSONException {
        System.out.println("java: callback event");
        System.out.println(data.toString());
        // The Unity target object and method come from SDKWrapper, so the ad channel is set there.
        JavaCallUnity.UnitySendMessage(SDKWrapper.getInstance().getObjectMsg(), SDKWrapper.getInstance().getAdsMsg(), data.toString());
    }


}
