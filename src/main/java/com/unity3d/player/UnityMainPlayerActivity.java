/*
 * Extends the Unity player activity so that Android lifecycle events also reach the app's plugin,
 * core, ad and mediation wrappers. Each override calls the superclass first and then forwards to
 * the wrappers in a fixed order. SDK setup happens once in onCreate, and only onRestart reports
 * back to that same bridge singleton.
 */
package com.unity3d.player;

import android.content.Intent;
import android.os.Bundle;

import com.ironsource.mediationsdk.IronSource;
import com.belsalix.xsdk.PluginWrapper;
import com.brirenex.kms.ads.AdService;
import com.brirenex.kms.bridge.SDKWrapper;
import com.brirenex.kms.core.CoreWrapper;

public class UnityMainPlayerActivity extends UnityPlayerActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the bridge is handed an activity that has already been
        // created.
        SDKWrapper.getInstance().initSDK(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Forwarded to both wrappers; the activity's stored intent stays the old one, since
        // setIntent is not called here.
        PluginWrapper.onNewIntent(intent);
        CoreWrapper.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PluginWrapper.onDestroy();
        CoreWrapper.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PluginWrapper.onStop();
        CoreWrapper.onStop();
        // Only onStop notifies the ad service; no other callback here reaches it.
        AdService.getInstance().onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PluginWrapper.onPause();
        CoreWrapper.onPause();
        // The mediation SDK is handed the activity itself, unlike the argument-free plugin and
        // core calls.
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginWrapper.onResume();
        CoreWrapper.onResume();
        IronSource.onResume(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.getInstance().onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both wrappers unfiltered, so each must check requestCode to pick
        // out its own requests.
        PluginWrapper.onActivityResult(requestCode, resultCode, data);
        CoreWrapper.onActivityResult(requestCode, resultCode, data);
    }
}
