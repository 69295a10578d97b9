/*
 * Posts web requests from Unity to the UI thread, where WebService either shows a page in a web
 * scene or opens a link, using Unity's current activity.
 */
package com.brirenex.kms.bridge;

import com.brirenex.kms.web.WebService;
import com.unity3d.player.UnityPlayer;

public class WebBridgeHelper {

    private static void showWebScene(final String url){
        // currentActivity is read again when the runnable executes.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebService.getInstance().showWebScene(UnityPlayer.currentActivity, url);
            }
        });
    }

    private static void openWebLink(String url){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebService.getInstance().openWebLink(UnityPlayer.currentActivity, url);
            }
        });
    }
}
