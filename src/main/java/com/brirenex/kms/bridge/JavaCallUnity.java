/*
 * Forwards a message string to a named Unity object method through UnityPlayer.UnitySendMessage.
 */
package com.brirenex.kms.bridge;

import com.unity3d.player.UnityPlayer;

public class JavaCallUnity {

    public static final int mask = 0xff;

    public static void UnitySendMessage(String objectMsg, String method, String params){
        UnityPlayer.UnitySendMessage(objectMsg, method, params);
    }
}
