// Stand-in for Play Billing BillingResult: a response code (BillingClient.BillingResponseCode).
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    /**
     * Carries no debug message, unlike Play Billing's BillingResult.
     */
    BillingResult(int responseCode) { this.responseCode = responseCode; }

    public int getResponseCode() { return responseCode; }
}
