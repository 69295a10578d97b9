// Stand-in for the Play Install Referrer library's InstallReferrerClient (+Builder, InstallReferrerResponse).
// startConnection answers on the main looper: OK when a test or the start example has given a referrer with
//   InstallReferrerClient.setReferrer(String referrer)   (null forgets it)
// and SERVICE_UNAVAILABLE when none is given. After OK, getInstallReferrer() holds that string until endConnection().
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class InstallReferrerClient {
    private static volatile String referrer;
    private String connectedReferrer;

    private InstallReferrerClient() {}

    /** Test hook: the referrer the next connections answer with; null means the service is unavailable. */
    public static void setReferrer(String value) { referrer = value; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    /**
     * This stub never answers FEATURE_NOT_SUPPORTED and never calls
     * onInstallReferrerServiceDisconnected; the real client can report both.
     */
    public void startConnection(InstallReferrerStateListener listener) {
        final String value = referrer;
        new Handler(Looper.getMainLooper()).post(() -> {
            connectedReferrer = value;
            listener.onInstallReferrerSetupFinished(value != null ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
        });
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (connectedReferrer == null) throw new RemoteException("Install referrer service is not connected");
        return new ReferrerDetails(connectedReferrer);
    }

    public void endConnection() { connectedReferrer = null; }

    public static final class Builder {
        private Builder() {}

        public InstallReferrerClient build() { return new InstallReferrerClient(); }
    }

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;

        private InstallReferrerResponse() {}
    }
}
