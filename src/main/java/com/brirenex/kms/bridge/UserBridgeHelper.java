/*
 * Static device and app utilities that Unity calls directly: a plugin function reached by
 * reflection, a mail intent, vibration, the app version from SDKWrapper, and process exit.
 */
package com.brirenex.kms.bridge;

import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;

import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceUser;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UserBridgeHelper {

    public static void gotoReview() {
        String currentType = "googleplay";
        AgentManger am = AgentManger.getInstance();
        InterfaceUser plugin = am.getUserPlugin(currentType);
        String function = "gotoReview";
        // The function runs only when a plugin exists for the fixed type key and reports that it
        // supports the function.
        if (plugin != null && plugin.isSupportFunction(function)) {

            Class<?> c = plugin.getClass();
            try {
                // getDeclaredMethod sees only parameterless methods declared by the plugin's own
                // class. An inherited or missing method throws NoSuchMethodException, which is
                // printed.
                Method m = c.getDeclaredMethod(function);
                m.invoke(plugin);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }
    }

    public static void sendEmail(final String emailAddress, final String emailTitle, final String emailBody)
    {
        // A null or empty address returns without opening anything. A null title falls back to a
        // fixed subject, and a null body to an empty one.
        if(emailAddress == null || emailAddress.isEmpty()){
            return;
        }

        String title = emailTitle;
        if(emailTitle == null){
            title = "123";
        }

        String body = emailBody;
        if(emailBody == null){
            body = "";
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Subject and body are URI-encoded, so "Hi there" becomes "Hi%20there"; the address is
        // inserted unencoded.
        intent.setData(Uri.parse("mailto:"+ emailAddress +"?subject="+Uri.encode(title)+"&body="+Uri.encode(body)));
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public static void Vibrator(long millisecond) {
        Vibrator vb = (Vibrator)UnityPlayer.currentActivity.getSystemService(UnityPlayer.currentActivity.VIBRATOR_SERVICE);
        if (vb.hasVibrator()){
            vb.vibrate(millisecond);
        }
    }

    /**
     * pattern alternates off and on durations in milliseconds, starting with an initial delay.
     * repeat is the index to loop from, or -1 to play once.
     */
    public static void Vibrator(long[] pattern, int repeat) {
        Vibrator vb = (Vibrator)UnityPlayer.currentActivity.getSystemService(UnityPlayer.currentActivity.VIBRATOR_SERVICE);
        if (vb.hasVibrator()){
            vb.vibrate(pattern, repeat);
        }
    }

    public static String getAppVersion()
    {
        return SDKWrapper.getInstance().getAppVersion();
    }

    public static void exitApp(){
        // Ends the whole process with status 0 at once, without passing through the lifecycle
        // methods that SDKWrapper forwards.
        System.exit(0);
    }
}
