// Stand-in for Unity's UnityPlayer: holds the current activity and reports each UnitySendMessage
// as Log.i("UnitySendMessage", object + " " + method + " " + payload) (no engine runs here).
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String payload) {
        Log.i("UnitySendMessage", object + " " + method + " " + payload);
    }
}
