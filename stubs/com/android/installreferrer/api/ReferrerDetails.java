// Stand-in for the Play Install Referrer library's ReferrerDetails: the install referrer string.
package com.android.installreferrer.api;

/**
 * Only the referrer string here; the real class also carries click and install timestamps.
 */
public class ReferrerDetails {
    private final String installReferrer;

    ReferrerDetails(String installReferrer) { this.installReferrer = installReferrer; }

    public String getInstallReferrer() { return installReferrer; }
}
