/*
 * Declares the hooks a plugin implements to follow the host activity; PluginWrapper passes each
 * event to every registered listener, in the order they were added.
 */
package com.belsalix.xsdk;

import android.content.Intent;

/**
 * A plugin's view of the activity lifecycle, fed by PluginWrapper.
 */
public interface PluginListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onNewIntent(Intent intent);

    void onResume();

    void onPause();

    void onRestart();

    void onDestroy();

    void onStop();
}
