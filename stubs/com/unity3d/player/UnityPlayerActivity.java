// Stand-in for Unity's UnityPlayerActivity: a plain Activity that sets UnityPlayer.currentActivity
// on create. The other lifecycle methods are Activity's own (protected), which the subclass overrides.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
