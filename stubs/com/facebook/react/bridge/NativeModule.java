// Stand-in for React Native's NativeModule: a Java module the JS side would call by name.
package com.facebook.react.bridge;

/**
 * Only getName here; React Native's NativeModule also declares initialize.
 */
public interface NativeModule {
    String getName();
}
