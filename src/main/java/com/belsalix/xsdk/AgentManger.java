/*
 * Keeps one process-wide registry of plugin instances built from PluginWrapper's config.
 * loadAllPlugins needs PluginWrapper's activity and config to be ready. It clears the registry and
 * fills a two-level map from kind to name to instance, in config order. The typed getters go
 * through getPlugin for a single instance, where no name means the first of that kind, or
 * getPlugins for a fresh table of one kind. PluginHelper reaches that table through
 * getPluginsOfType.
 */
package com.belsalix.xsdk;

import android.app.Activity;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates the plugins that the plugin config lists (see PluginWrapper.CONFIG_FILE) and hands them
 * out by kind ("Ads", "Analytics", "User", "IAP", "Service", "RemoteConfig", "Crash",
 * "RiskControl", "Verification") and by name. A lookup with no such plugin answers null.
 */
public class AgentManger {
    private static final String LOG_TAG = "AgentManger";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AgentManger mInstance;

    /** kind -> (name -> plugin), in the order of the config. */
    private final Map<String, Map<String, Object>> mPlugins = new LinkedHashMap<>();

    public static AgentManger getInstance() {
        if (mInstance == null) {
            mInstance = new AgentManger();
        }
        return mInstance;
    }

    /**
     * Each entry {"type", "name", "class"} of the config's "plugins" is created through its
     * (Context) constructor. A class that cannot be created is logged and skipped.
     */
    public void loadAllPlugins() {
        // Clearing first means a second load replaces every plugin instead of adding to them.
        mPlugins.clear();
        Activity activity = PluginWrapper.getActivity();
        JSONArray list = PluginWrapper.getPluginsConfig();
        for (int i = 0; i < list.length(); i++) {
            // Entries that are not JSON objects are skipped without a log line.
            JSONObject item = list.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String type = item.optString("type");
            String name = item.optString("name");
            try {
                // The class must have a public constructor taking exactly a Context; the current
                // activity is passed as that Context.
                Constructor<?> constructor = Class.forName(item.getString("class"))
                        .getConstructor(android.content.Context.class);
                Object plugin = constructor.newInstance(activity);
                Map<String, Object> byName = mPlugins.get(type);
                if (byName == null) {
                    byName = new LinkedHashMap<>();
                    mPlugins.put(type, byName);
                }
                // A repeated kind and name replaces the earlier instance but keeps its place in
                // config order.
                byName.put(name, plugin);
            } catch (Throwable e) {
                PluginHelper.logE(LOG_TAG, "cannot create plugin " + type + "/" + name, e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T getPlugin(String type, String name) {
        Map<String, Object> byName = mPlugins.get(type);
        if (byName == null || byName.isEmpty()) {
            return null;
        }
        if (name == null) {
            // With no name, the first plugin of that kind in config order is chosen; for example,
            // with Ads entries A then B, getAdsPlugin returns A.
            return (T) byName.values().iterator().next();
        }
        // A name with no match gives null, even when other plugins of that kind exist.
        return (T) byName.get(name);
    }

    @SuppressWarnings("unchecked")
    private <T> Hashtable<String, T> getPlugins(String type) {
        // A new Hashtable on each call, so callers can change it without touching the registry; an
        // unknown kind gives an empty table, never null.
        Hashtable<String, T> plugins = new Hashtable<>();
        Map<String, Object> byName = mPlugins.get(type);
        if (byName != null) {
            for (Map.Entry<String, Object> entry : byName.entrySet()) {
                plugins.put(entry.getKey(), (T) entry.getValue());
            }
        }
        return plugins;
    }

    /** The plugins of one kind by name, for PluginHelper.shareProperties. */
    Hashtable<String, Object> getPluginsOfType(String type) {
        return getPlugins(type);
    }

    public InterfaceAds getAdsPlugin() {
        return getPlugin("Ads", null);
    }

    public InterfaceAnalytics getAnalyticsPlugin(String name) {
        return getPlugin("Analytics", name);
    }

    public Hashtable<String, InterfaceAnalytics> getAnalyticsPlugins() {
        return getPlugins("Analytics");
    }

    public InterfaceUser getUserPlugin() {
        return getPlugin("User", null);
    }

    /**
     * Unlike the no-argument overload, which takes the first user plugin, this one returns only
     * the named plugin, or null.
     */
    public InterfaceUser getUserPlugin(String name) {
        return getPlugin("User", name);
    }

    public Hashtable<String, InterfaceUser> getUserPlugins() {
        return getPlugins("User");
    }

    public InterfaceIAP getIAPPlugin(String name) {
        return getPlugin("IAP", name);
    }

    public Hashtable<String, InterfaceIAP> getIAPPlugins() {
        return getPlugins("IAP");
    }

    public InterfaceService getServicePlugin() {
        return getPlugin("Service", null);
    }

    public InterfaceRemoteConfig getRemoteConfigPlugin() {
        return getPlugin("RemoteConfig", null);
    }

    public InterfaceCrash getCrashPlugin() {
        return getPlugin("Crash", null);
    }

    public InterfaceRiskControl getRiskControlPlugin() {
        return getPlugin("RiskControl", null);
    }

    public InterfaceVerification getVerificationPlugin() {
        return getPlugin("Verification", null);
    }
}
