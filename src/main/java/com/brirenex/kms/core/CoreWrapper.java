/*
 * Runs the start sequence: initAllModules keeps the activity, loads the config from assets, then
 * starts each service in a fixed order. Afterwards the config getters answer from the static state
 * that the load filled. sendCoreEvent broadcasts one event to the auth, IAP and web JS sides. The
 * host activity's lifecycle calls reach every registered ActivityListener through a copy of the
 * list.
 */
package com.brirenex.kms.core;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.brirenex.kms.ads.AdService;
import com.brirenex.kms.appmanager.AppManagerService;
import com.brirenex.kms.auth.AuthService;
import com.brirenex.kms.auth.module.AuthReactEventModule;
import com.brirenex.kms.iap.IAPService;
import com.brirenex.kms.iap.module.IAPReactEventModule;
import com.brirenex.kms.web.WebService;
import com.brirenex.kms.web.module.WebReactEventModule;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Starts the KMS modules, holds the KMS config (CONFIG_FILE in assets: its top-level strings such
 * as Host and Stage, and "modules": {name: {"version", "params"}}) and fans the activity
 * lifecycle out to the modules' ActivityListeners.
 */
public class CoreWrapper {
    private static final String LOG_TAG = "CoreWrapper";
    public static final String CONFIG_FILE = "kms_config.json";

    /**
     * This is set only by initAllModules, and getModulesDynamicBundlePath dereferences it, so that
     * method fails before the first start.
     */
    private static Activity mActivity;
    /**
     * Holds only the top-level string values of the config plus whatever modifyKMSConfig adds.
     * Callers get this map itself, not a copy.
     */
    private static final HashMap<String, String> mKmsConfig = new HashMap<>();
    private static JSONObject mModules = new JSONObject();
    /**
     * Listeners are only ever added; nothing here removes one.
     */
    private static final List<ActivityListener> mListeners = new ArrayList<>();

    public static void initAllModules(Activity activity) {
        mActivity = activity;
        // The config is read before any service starts, so getKmsConfig and getModuleParams
        // already answer during their init.
        readConfig(activity);
        AuthService.getInstance().initAuthService(activity);
        IAPService.getInstance().initIAPService(activity);
        AdService.getInstance().initAdService(activity);
        WebService.getInstance().initWebService(activity);
        AppManagerService.getInstance().initAppManagerService(activity);
        DeveloperToolkit.getInstance().initDeveloperToolkit(activity);
        DeveloperToolkit.getInstance().registerAccelerometerListener();
    }

    /** An unreadable config leaves it empty: no Host, no module params. */
    private static void readConfig(Activity activity) {
        // Both stores are reset first so that a second start does not keep keys from an earlier
        // read.
        mKmsConfig.clear();
        mModules = new JSONObject();
        try (InputStream in = activity.getAssets().open(CONFIG_FILE)) {
            JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Iterator<String> it = config.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = config.get(key);
                // Non-string values are skipped: with "Port": 8080 in the file, getKmsConfig has
                // no Port entry.
                if (value instanceof String) {
                    mKmsConfig.put(key, (String) value);
                }
            }
            // A "modules" value that is missing or not an object leaves mModules as the empty
            // object set above.
            if (config.optJSONObject("modules") != null) {
                mModules = config.getJSONObject("modules");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "cannot read " + CONFIG_FILE, e);
        }
    }

    public static HashMap<String, String> getKmsConfig() {
        return mKmsConfig;
    }

    /**
     * This changes only the in-memory map, overwriting any earlier value for the key; the asset
     * file is not written.
     */
    public static void modifyKMSConfig(String key, String value) {
        mKmsConfig.put(key, value);
    }

    /** The module's "params", or null where the config has none. */
    public static JSONObject getModuleParams(String moduleName) {
        // optJSONObject also yields null for a non-object entry, so "ads": "off" gives null just
        // like an absent module.
        JSONObject module = mModules.optJSONObject(moduleName);
        return module == null ? null : module.optJSONObject("params");
    }

    /**
     * Modules without a "version" key are left out, and optString turns a numeric version such as
     * 2 into "2".
     */
    public static HashMap<String, String> getModulesVersion() {
        HashMap<String, String> versions = new HashMap<>();
        for (Iterator<String> it = mModules.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONObject module = mModules.optJSONObject(name);
            if (module != null && module.has("version")) {
                versions.put(name, module.optString("version"));
            }
        }
        return versions;
    }

    /** Where downloaded module bundles are kept; they take precedence over those in assets. */
    public static String getModulesDynamicBundlePath() {
        return mActivity.getFilesDir().getAbsolutePath();
    }

    /** Sends the event to the JS side of every module that has one. */
    public static void sendCoreEvent(String eventName, HashMap<String, String> params) {
        // A fresh map is built for each module so that no two modules share one WritableMap. Each
        // module's sendEvent then decides whether to emit the event or store it.
        AuthReactEventModule.sendEvent(AuthService.getInstance().getCurrentReactContext(), eventName, toMap(params));
        IAPReactEventModule.sendEvent(IAPService.getInstance().getCurrentReactContext(), eventName, toMap(params));
        WebReactEventModule.sendEvent(WebService.getInstance().getCurrentReactContext(), eventName, toMap(params));
    }

    private static WritableMap toMap(HashMap<String, String> params) {
        WritableMap map = Arguments.createMap();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            map.putString(entry.getKey(), entry.getValue());
        }
        return map;
    }

    public static void addListener(ActivityListener listener) {
        mListeners.add(listener);
    }

    /**
     * Callbacks iterate over a copy, so a listener added during a callback, as ReactView.init can
     * do, cannot cause a ConcurrentModificationException.
     */
    private static List<ActivityListener> listeners() {
        return new ArrayList<>(mListeners);
    }

    public static void onResume() {
        for (ActivityListener listener : listeners()) listener.onResume();
    }

    public static void onPause() {
        for (ActivityListener listener : listeners()) listener.onPause();
    }

    public static void onRestart() {
        for (ActivityListener listener : listeners()) listener.onRestart();
    }

    public static void onStop() {
        for (ActivityListener listener : listeners()) listener.onStop();
    }

    public static void onDestroy() {
        for (ActivityListener listener : listeners()) listener.onDestroy();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityListener listener : listeners()) listener.onActivityResult(requestCode, resultCode, data);
    }

    public static void onNewIntent(Intent intent) {
        for (ActivityListener listener : listeners()) listener.onNewIntent(intent);
    }
}
