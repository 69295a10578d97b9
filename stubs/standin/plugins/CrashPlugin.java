// Stand-in for the XSDK crash-report plugin: no crash-report service can be had here; it keeps
// the user id that its reports would carry.
package standin.plugins;

import android.content.Context;
import android.util.Log;

import com.belsalix.xsdk.InterfaceCrash;

public class CrashPlugin implements InterfaceCrash {
    private String mUserId = "";

    public CrashPlugin(Context context) {
    }

    @Override
    public void setUserIdentifier(String userId) {
        mUserId = userId;
        Log.i(ServicePlugin.LOG_TAG, "crash: reports carry user id " + mUserId);
    }
}
