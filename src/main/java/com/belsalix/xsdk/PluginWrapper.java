/*
 * Holds the plugin state for the whole process in static fields: the activity, a main-thread
 * Handler, the plugin array and developer info read from the assets config, and lists of lifecycle
 * listeners and result callbacks. init must run first, because runOnMainThread posts through the
 * handler it creates and the getters return only what it stored. The static on* methods pass each
 * lifecycle event to every listener in registration order. Result classes such as UserWrapper read
 * getCallbacks to reach the callbacks registered here.
 */
package com.belsalix.xsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the activity, the plugin config with its developer info, the lifecycle listeners and the
 * callbacks that carry plugin results up to the KMS modules.
 */
public class PluginWrapper {
    private static final String LOG_TAG = "PluginWrapper";
    /** The plugin config in assets: {"plugins": [{"type", "name", "class"}], "developerInfo": {}}. */
    public static final String CONFIG_FILE = "xsdk_config.json";

    private static Activity mActivity;
    private static Handler mMainHandler;
    /**
     * Replaced on every init, so a caller that kept an earlier table keeps the old keys.
     */
    private static Hashtable<String, String> mDeveloperInfo = new Hashtable<>();
    private static JSONArray mPluginsConfig = new JSONArray();
    /**
     * Registration order is dispatch order, and duplicates are kept, so a listener added twice
     * gets every event twice.
     */
    private static final List<PluginListener> mListeners = new ArrayList<>();
    private static final List<PluginCallback> mCallbacks = new ArrayList<>();

    /** Keeps the activity and reads the plugin config; an unreadable config leaves both empty. */
    public static void init(Activity activity) {
        mActivity = activity;
        // The handler is bound to the main looper, so a posted runnable runs on the UI thread
        // whichever thread posted it.
        mMainHandler = new Handler(Looper.getMainLooper());
        // Fresh containers on each init keep a second init from mixing in keys or plugins from the
        // previous config, and leave them empty if the read below fails.
        mDeveloperInfo = new Hashtable<>();
        mPluginsConfig = new JSONArray();
        // A missing asset throws from open(), which the catch below logs; the stream is closed in
        // every case.
        try (InputStream in = activity.getAssets().open(CONFIG_FILE)) {
            JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // optJSONArray returns null when "plugins" is absent or is not an array, and then the
            // empty array is kept.
            mPluginsConfig = config.optJSONArray("plugins") != null ? config.getJSONArray("plugins") : mPluginsConfig;
            JSONObject info = config.optJSONObject("developerInfo");
            if (info != null) {
                for (Iterator<String> it = info.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // If this throws partway, the catch keeps the plugin array and any keys
                    // already put.
                    mDeveloperInfo.put(key, info.getString(key));
                }
            }
        } catch (Exception e) {
            PluginHelper.logE(LOG_TAG, "cannot read " + CONFIG_FILE, e);
        }
    }

    public static Activity getActivity() {
        return mActivity;
    }

    static JSONArray getPluginsConfig() {
        return mPluginsConfig;
    }

    public static Hashtable<String, String> getDeveloperInfo() {
        return mDeveloperInfo;
    }

    /** Runs at once on the main thread, and is posted to it from any other thread. */
    public static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable finishes before this method returns. From any other
        // thread it is only queued, so the caller cannot rely on it having run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    public static void addListener(PluginListener listener) {
        mListeners.add(listener);
    }

    public static void addCallback(PluginCallback callback) {
        mCallbacks.add(callback);
    }

    static List<PluginCallback> getCallbacks() {
        // A copy, so a callback that registers another during delivery does not disturb the loop;
        // the new one first hears the next result.
        return new ArrayList<>(mCallbacks);
    }

    private static List<PluginListener> listeners() {
        // Every dispatch iterates this copy, so a listener added from inside a lifecycle call
        // causes no ConcurrentModificationException and first sees the next event.
        return new ArrayList<>(mListeners);
    }

    public static void onResume() {
        for (PluginListener listener : listeners()) listener.onResume();
    }

    public static void onPause() {
        for (PluginListener listener : listeners()) listener.onPause();
    }

    public static void onRestart() {
        for (PluginListener listener : listeners()) listener.onRestart();
    }

    public static void onStop() {
        for (PluginListener listener : listeners()) listener.onStop();
    }

    public static void onDestroy() {
        for (PluginListener listener : listeners()) listener.onDestroy();
    }

    public static void onNewIntent(Intent intent) {
        for (PluginListener listener : listeners()) listener.onNewIntent(intent);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PluginListener listener : listeners()) listener.onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PluginListener listener : listeners()) listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
