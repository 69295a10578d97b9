// Stand-in for React Native's ViewManager: only the type ReactPackage.createViewManagers names
// (this project has no native views).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
