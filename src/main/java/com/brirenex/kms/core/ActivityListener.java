/*
 * Lifecycle callbacks that a module registers with CoreWrapper.addListener; CoreWrapper calls each
 * method on every listener in registration order.
 */
package com.brirenex.kms.core;

import android.content.Intent;

/**
 * A KMS module's view of the activity lifecycle, fed by CoreWrapper.
 */
public interface ActivityListener {
    void onResume();

    void onPause();

    void onRestart();

    void onDestroy();

    void onStop();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent data);
}
