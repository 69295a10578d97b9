// Stand-in for the XSDK verification (captcha) plugin: no captcha service can be had here; a
// check passes at once and makes a fresh token.
package standin.plugins;

import android.content.Context;
import android.util.Log;

import com.belsalix.xsdk.InterfaceVerification;

import java.util.UUID;

public class VerificationPlugin implements InterfaceVerification {
    private String mToken = "";

    public VerificationPlugin(Context context) {
    }

    @Override
    public boolean isSupportVerify() {
        return true;
    }

    @Override
    public void verify() {
        mToken = UUID.randomUUID().toString();
        Log.i(ServicePlugin.LOG_TAG, "verification: passed, token " + mToken);
    }

    @Override
    public String getVerificationToken() {
        return mToken;
    }
}
