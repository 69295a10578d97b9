package com.fenvitra.iris.adventure;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.brirenex.kms.auth.AuthService;
import com.brirenex.kms.auth.module.AuthReactJavaModule;
import com.brirenex.kms.iap.IAPService;
import com.brirenex.kms.iap.module.IAPReactJavaModule;
import com.brirenex.kms.web.WebService;
import com.brirenex.kms.web.module.WebReactJavaModule;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Does Unity's part, and the JS bundles' part, for the README's start command: the activity is
 * launched (AppTestBase), then each line of the calls file (-Dcalls=FILE) is run on the main
 * looper and what came back is printed. A line is "Target.method [JSON arguments]", where Target
 * is a class of com.brirenex.kms.bridge (a static call, as Unity makes it), a React module name
 * (a call into that module, as the JS bundle makes it) or a fully qualified class (a static call,
 * e.g. a stand-in's setting). Lines starting with # are skipped.
 */
public class StartExample extends AppTestBase {
    private int printed;

    @Test
    public void run() throws Exception {
        System.out.println("== started " + activity.getClass().getName());
        printReports();
        String file = System.getProperty("calls", "example/sample-calls.txt");
        for (String line : Files.readAllLines(Paths.get(file))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            int space = line.indexOf(' ');
            String call = space < 0 ? line : line.substring(0, space);
            JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
            int dot = call.lastIndexOf('.');
            try {
                Object result = invoke(call.substring(0, dot), call.substring(dot + 1), args);
                if (result != null) {
                    System.out.println("  returned: " + result);
                }
            } catch (Exception e) {
                System.out.println("  failed: " + (e.getCause() != null ? e.getCause() : e));
            }
            waitFor(() -> false == Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().startsWith("OkHttp") && t.getState() == Thread.State.RUNNABLE));
            idleFor(1500);
            printReports();
        }
    }

    private Object invoke(String target, String name, JSONArray args) throws Exception {
        Object receiver = null;
        Class<?> type;
        NativeModule module = findModule(target);
        if (module != null) {
            receiver = module;
            type = module.getClass();
        } else {
            type = Class.forName(target.contains(".") ? target : "com.brirenex.kms.bridge." + target);
        }
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length()
                    && (receiver != null || Modifier.isStatic(method.getModifiers()))) {
                method.setAccessible(true);
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = convert(args.get(i), types[i]);
                }
                return method.invoke(receiver, values);
            }
        }
        throw new NoSuchMethodException(target + "." + name + " with " + args.length() + " arguments");
    }

    private static NativeModule findModule(String name) {
        List<ReactContext> contexts = Arrays.asList(AuthService.getInstance().getCurrentReactContext(),
                IAPService.getInstance().getCurrentReactContext(), WebService.getInstance().getCurrentReactContext());
        for (ReactContext context : contexts) {
            for (Class<? extends NativeModule> type : Arrays.asList(AuthReactJavaModule.class,
                    IAPReactJavaModule.class, WebReactJavaModule.class)) {
                NativeModule module = context == null ? null : context.getNativeModule(type);
                if (module != null && module.getName().equals(name)) {
                    return module;
                }
            }
        }
        return null;
    }

    private static Object convert(Object value, Class<?> type) throws Exception {
        if (type == String.class) return value == JSONObject.NULL ? null : value.toString();
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        if (type == long.class || type == Long.class) return ((Number) value).longValue();
        if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
        if (type == boolean.class || type == Boolean.class) return value;
        if (type == long[].class) {
            JSONArray array = (JSONArray) value;
            long[] longs = new long[array.length()];
            for (int i = 0; i < longs.length; i++) longs[i] = array.getLong(i);
            return longs;
        }
        if (type == Callback.class) {
            return (Callback) values -> System.out.println("  callback: " + new JSONArray(Arrays.asList(values)));
        }
        if (type.isAssignableFrom(HashMap.class)) return jsonToMap((JSONObject) value).toHashMap();
        if (ReadableMap.class.isAssignableFrom(type)) return jsonToMap((JSONObject) value);
        if (ReadableArray.class.isAssignableFrom(type)) return jsonToArray((JSONArray) value);
        return value;
    }

    private static WritableMap jsonToMap(JSONObject json) throws Exception {
        WritableMap map = Arguments.createMap();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) map.putMap(key, jsonToMap((JSONObject) value));
            else if (value instanceof JSONArray) map.putArray(key, jsonToArray((JSONArray) value));
            else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else if (value == JSONObject.NULL) map.putNull(key);
            else map.putString(key, value.toString());
        }
        return map;
    }

    private static WritableArray jsonToArray(JSONArray json) throws Exception {
        WritableArray array = Arguments.createArray();
        for (int i = 0; i < json.length(); i++) {
            Object value = json.get(i);
            if (value instanceof JSONObject) array.pushMap(jsonToMap((JSONObject) value));
            else if (value instanceof JSONArray) array.pushArray(jsonToArray((JSONArray) value));
            else if (value instanceof Number) array.pushDouble(((Number) value).doubleValue());
            else if (value instanceof Boolean) array.pushBoolean((Boolean) value);
            else if (value == JSONObject.NULL) array.pushNull();
            else array.pushString(value.toString());
        }
        return array;
    }

    /** Prints what the stand-ins reported since the last call, in order. */
    private void printReports() {
        List<org.robolectric.shadows.ShadowLog.LogItem> items = org.robolectric.shadows.ShadowLog.getLogs();
        for (; printed < items.size(); printed++) {
            org.robolectric.shadows.ShadowLog.LogItem item = items.get(printed);
            if (item.tag.equals("UnitySendMessage")) System.out.println("  to Unity: " + item.msg);
            if (item.tag.equals("RCTDeviceEventEmitter")) System.out.println("  to JS: " + item.msg);
            if (item.tag.equals("ThinkingAnalytics")) System.out.println("  analytics: " + item.msg);
        }
    }
}
