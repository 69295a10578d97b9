/*
 * An interface with a single method for the init-success signal; it carries no data.
 */
package com.brirenex.kms.auth;

/**
 * Told once the login view reports init success (see AuthService.isInitSuccess).
 */
public interface AuthInitCallback {
    void onInitSuccessed();
}
