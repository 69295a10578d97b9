// Stand-in for Google Play services ApiException: a failed call's status code (e.g. 12501, sign-in cancelled).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    /**
     * Takes a code and message, unlike the real constructor, which takes a Status.
     */
    public ApiException(int statusCode, String statusMessage) {
        super(statusCode + ": " + statusMessage);
        this.statusCode = statusCode;
    }

    public int getStatusCode() { return statusCode; }

    /** The status as text (the real SDK returns a Status object; the project only prints it). */
    public String getStatus() { return getMessage(); }
}
