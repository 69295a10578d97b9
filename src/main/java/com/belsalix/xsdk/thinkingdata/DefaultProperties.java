/*
 * Builds the map fresh on each call from the activity PluginWrapper holds, the Build constants and
 * the default locale, so it must not be called before PluginWrapper.init.
 */
package com.belsalix.xsdk.thinkingdata;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.belsalix.xsdk.PluginWrapper;

import java.util.Hashtable;
import java.util.Locale;

/**
 * The default super properties that AnalyticsAdapter sets at start, read from the app and the
 * device.
 */
public class DefaultProperties {
    public static Hashtable<String, Object> getDefaultProperties() {
        Hashtable<String, Object> props = new Hashtable<>();
        Activity activity = PluginWrapper.getActivity();
        // A failure here leaves out the version keys but still sets the device and locale keys
        // below.
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // Hashtable rejects null values. A null versionName makes put throw, the catch absorbs
            // it, and neither version key is set.
            props.put("app_version_name", packageInfo.versionName);
            // Stored as an Integer boxed from the int field, unlike the String values elsewhere in
            // the map.
            props.put("app_version_code", packageInfo.versionCode);
        } catch (Exception e) {
            AnalyticsAdapter.logE("cannot read package info", e);
        }
        props.put("package_name", activity.getPackageName());
        props.put("os_version", Build.VERSION.RELEASE);
        props.put("device_model", Build.MODEL);
        props.put("device_manufacturer", Build.MANUFACTURER);
        props.put("language", Locale.getDefault().getLanguage());
        return props;
    }
}
