// Stand-in for the XSDK customer-service plugin and its help desk, which cannot be had here: it
// keeps the player's info, and start reports the help desk opened for the player last given.
package standin.plugins;

import android.content.Context;
import android.util.Log;

import com.belsalix.xsdk.InterfaceService;

import java.util.Hashtable;

import org.json.JSONObject;

public class ServicePlugin implements InterfaceService {
    static final String LOG_TAG = "PluginStandIn";
    private Hashtable<String, String> mUserInfo = new Hashtable<>();

    public ServicePlugin(Context context) {
    }

    @Override
    public void setUserInfo(Hashtable<String, String> userInfo) {
        mUserInfo = userInfo;
        Log.i(LOG_TAG, "service: player info kept " + new JSONObject(userInfo));
    }

    @Override
    public void start() {
        Log.i(LOG_TAG, "service: help desk opened for " + new JSONObject(mUserInfo));
    }
}
