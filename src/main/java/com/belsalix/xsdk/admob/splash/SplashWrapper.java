/*
 * Keeps the splash ad configuration in a process-wide singleton and launches Admob_SplashActivity,
 * which reads the unit id, the SplashAdapter, the debug flag and the ad instance id back through
 * the getters. initSplashSDK must run first, because it stores all of these values and then starts
 * the activity from the given host activity.
 */
package com.belsalix.xsdk.admob.splash;

import android.app.Activity;
import android.content.Intent;

import java.util.Hashtable;

public class SplashWrapper {

    private static final String LOG_TAG = "admob.SplashWrapper";
    private static SplashWrapper mInstance = null;

    public String strSplashId = "";

    Activity mActivity;
    SplashAdapter mAdmobInstance;
    boolean isSplashDebug = false;

    String ad_instance_id = "";

    /**
     * Creates the instance lazily on first call, and initSplashSDK installs the object it is
     * called on, which replaces any earlier instance.
     */
    public static SplashWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new SplashWrapper();
        }
        return mInstance;
    }

    public void initSplashSDK(final Activity activity, final SplashAdapter adapter, Hashtable<String, String> cpInfo, Boolean debug) {
        mInstance = this;

        // A null debug throws NullPointerException when unboxed here or at the debug check below.
        setDebugMode(debug);

        setActivity(activity);
        setAdmobInstance(adapter);
        String splashId = cpInfo.get("splashId");
        setSplashId(splashId);
        if(cpInfo.containsKey("adInstanceId")) {
            setAdInstanceId(cpInfo.get("adInstanceId"));
        } else {
            // Build an instance id from the last 17 characters of the splash id (without '/') plus a timestamp
            String str = splashId.substring(Math.max(0, splashId.length() - 17));
            str = deleteString(str, '/');
            String id = str + System.currentTimeMillis();
            setAdInstanceId(id);
        }

        // The debug override comes after the instance id is built, so that id still derives from
        // the configured splash id while loads use the fixed unit id.
        if (debug) {
            setSplashId("ca-app-pub-3940256099942544/3419835294");
        }

        ShowSplashActivity();
    }

    /**
     * Copies every character except ch, so deleteString("ab/c/d", '/') gives "abcd".
     */
    private  String deleteString(String str, char ch) {
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) != ch) {
                sb.append(str.charAt(i));
            }
        }
        return sb.toString();
    }

    public void setSplashId(String splashId) {

        this.strSplashId = splashId;
    }


    public String getStrSplashId() {
        return this.strSplashId;
    }

    public void setAdmobInstance(SplashAdapter admobInstance) {
        this.mAdmobInstance = admobInstance;
    }

    public SplashAdapter getAdmobInstance() {
        return this.mAdmobInstance;
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    public Activity getActivity() {
        return this.mActivity;
    }

    public void setDebugMode(Boolean debug) {
        this.isSplashDebug = debug;
    }

    public Boolean getDebugMode() {
        return this.isSplashDebug;
    }

    public void setAdInstanceId(String id) {
        this.ad_instance_id = id;
    }

    public String getAdInstanceId() {
        return this.ad_instance_id;
    }

    /**
     * 开屏广告展示
     */
    private void ShowSplashActivity() {
        // Launched from the stored host activity, so setActivity must have run before this.
        Intent splash = new Intent(mActivity, Admob_SplashActivity.class);
        mActivity.startActivity(splash);
    }


}
