// Stand-in for the XSDK risk-control plugin: no risk-control service can be had here; the result
// is worked out on the device from what it can see of itself and the param.
package standin.plugins;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import com.belsalix.xsdk.InterfaceRiskControl;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class RiskControlPlugin implements InterfaceRiskControl {
    private final Context mContext;

    public RiskControlPlugin(Context context) {
        mContext = context;
    }

    @Override
    public String getRiskControlResult(String param) {
        boolean emulator = Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
        boolean rooted = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
        boolean debuggable = (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        int risks = (emulator ? 1 : 0) + (rooted ? 1 : 0) + (debuggable ? 1 : 0);
        JSONObject result = new JSONObject();
        try {
            result.put("param", param)
                    .put("device", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("emulator", emulator)
                    .put("rooted", rooted)
                    .put("debuggable", debuggable)
                    .put("level", risks == 0 ? "low" : risks == 1 ? "medium" : "high");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Log.i(ServicePlugin.LOG_TAG, "risk control: " + result);
        return result.toString();
    }
}
