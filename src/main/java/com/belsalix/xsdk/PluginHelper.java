/*
 * Wraps android.util.Log for the plugins and reads the Debug flag from PluginWrapper's developer
 * info. shareProperties calls a method, found by name through reflection, on every plugin of one
 * kind in AgentManger's registry. Each plugin's call is tried on its own, so one failing plugin
 * does not stop the rest.
 */
package com.belsalix.xsdk;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;

/**
 * Logging for the plugins, and shareProperties: one call to a named method on every plugin of a
 * kind.
 */
public class PluginHelper {
    private static final String LOG_TAG = "PluginHelper";

    /** The developer info's "Debug" setting. */
    public static boolean getDebugMode() {
        // parseBoolean is true only for "true" in any letter case; a missing Debug key gives null,
        // which parses as false.
        return Boolean.parseBoolean(PluginWrapper.getDeveloperInfo().get("Debug"));
    }

    public static void logD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logI(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logE(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    /**
     * Calls methodName on each plugin of the kind that has it: with the table where the method
     * takes one Map, or with the table's eventId and eventParam where it takes two Strings. A
     * plugin without such a method is passed over.
     */
    public static void shareProperties(String type, String methodName, Hashtable<?, ?> table) {
        // Iterates a copy of that kind's plugins, so an unknown kind does nothing.
        for (Map.Entry<String, Object> entry : AgentManger.getInstance().getPluginsOfType(type).entrySet()) {
            Object plugin = entry.getValue();
            Method twoStrings = null;
            Method oneMap = null;
            // getMethods lists only public methods, inherited ones included; when several
            // overloads fit one shape, the last one seen is kept.
            for (Method method : plugin.getClass().getMethods()) {
                if (!method.getName().equals(methodName)) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                // The one-parameter form matches any parameter type the table's class is
                // assignable to, such as Map or Hashtable.
                if (params.length == 1 && params[0].isAssignableFrom(table.getClass())) {
                    oneMap = method;
                } else if (params.length == 2 && params[0] == String.class && params[1] == String.class) {
                    twoStrings = method;
                }
            }
            try {
                // The one-parameter form wins. The two-String form is used only when the table has
                // both eventId and eventParam; for example, {eventId=login, eventParam=day1} calls
                // method("login", "day1").
                if (oneMap != null) {
                    oneMap.invoke(plugin, table);
                } else if (twoStrings != null && table.containsKey("eventId") && table.containsKey("eventParam")) {
                    twoStrings.invoke(plugin, String.valueOf(table.get("eventId")), String.valueOf(table.get("eventParam")));
                }
            } catch (Exception e) {
                // Reflection failures and exceptions thrown by the plugin are logged with the
                // plugin's name, and the loop moves on to the next plugin.
                logE(LOG_TAG, "shareProperties " + methodName + " on " + entry.getKey(), e);
            }
        }
    }
}
