/*
 * Base for the Robolectric tests. Before each test it wipes static state left in the compiled
 * classes, then builds and sets up UnityMainPlayerActivity and runs the main looper once. Results
 * are read only from Robolectric's captured log: INFO lines under UnitySendMessage,
 * RCTDeviceEventEmitter and ThinkingAnalytics are parsed into Unity payloads, JS event params and
 * analytics records. idle, idleFor and waitFor advance the main looper so that posted and
 * background work reaches those logs before a check.
 */
package com.fenvitra.iris.adventure;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.installreferrer.api.InstallReferrerClient;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.unity3d.player.UnityMainPlayerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches the app's activity as the program does, on a clean process state, and reads what the
 * stand-ins report: messages to Unity, events to JS and analytics records.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Kept so tests can drive pause, resume, new intents and destroy on the activity.
     */
    protected ActivityController<UnityMainPlayerActivity> controller;
    protected UnityMainPlayerActivity activity;

    @Before
    public void launch() throws Exception {
        // The reset must come before the activity is built, so that setup starts from empty
        // singletons and listener lists.
        resetProcessState();
        controller = Robolectric.buildActivity(UnityMainPlayerActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** A new process: no singletons, no registered listeners, the stand-ins as new. */
    public static void resetProcessState() throws Exception {
        Path classes = Paths.get("target", "classes");
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = classes.relativize(file).toString();
                if (!name.endsWith(".class")) {
                    continue;
                }
                // The class name is the relative path minus .class (6 characters) with separators
                // turned to dots, for example com/a/B.class becomes com.a.B. forName itself is
                // asked not to initialize the class.
                Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace(File.separatorChar, '.'),
                        false, AppTestBase.class.getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers)) {
                        continue;
                    }
                    field.setAccessible(true);
                    // Static maps and collections are emptied in place, even final ones, so they
                    // keep their identity. A non-final static field of the class's own type, as a
                    // singleton would be, is set to null. Other static fields are left as they
                    // are.
                    if (Map.class.isAssignableFrom(field.getType()) && field.get(null) != null) {
                        ((Map<?, ?>) field.get(null)).clear();
                    } else if (Collection.class.isAssignableFrom(field.getType()) && field.get(null) != null) {
                        ((Collection<?>) field.get(null)).clear();
                    } else if (!Modifier.isFinal(modifiers) && field.getType() == type) {
                        field.set(null, null);
                    }
                }
            }
        }
        // The billing, sign-in and install referrer classes are reset through their own calls.
        BillingClient.resetStandIn();
        GoogleSignIn.setSignInAccount(null);
        InstallReferrerClient.setReferrer(null);
    }

    /** A JS object: string, boolean, number or array values. */
    public static WritableMap map(Object... kv) {
        // Keys and values alternate, so map("a", "x", "n", 2) puts string a = x and double n =
        // 2.0. Any other value, null included, goes through putArray, and an odd count throws on
        // the missing value.
        WritableMap m = Arguments.createMap();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof String) m.putString(k, (String) v);
            else if (v instanceof Boolean) m.putBoolean(k, (Boolean) v);
            else if (v instanceof Number) m.putDouble(k, ((Number) v).doubleValue());
            else m.putArray(k, (ReadableArray) v);
        }
        return m;
    }

    /** Runs what is queued on the main looper now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for background work; false after 10 s. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of idle plus a 10 ms sleep, about 10 s in all; the sleep gives
        // background threads time between runs of the main looper.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** The messages logged under the tag, oldest first. */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Only INFO entries count; entries at other levels under the same tag are skipped.
            if (item.type == Log.INFO) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    /** The payloads sent to the Unity method, as JSON. */
    public static List<JSONObject> unity(String method) throws Exception {
        List<JSONObject> payloads = new ArrayList<>();
        for (String message : logs("UnitySendMessage")) {
            // Each line is split into at most three space-separated parts. The second part is the
            // Unity method, the first is ignored, and the limit of 3 keeps spaces inside the JSON
            // payload.
            String[] parts = message.split(" ", 3);
            if (parts[1].equals(method)) {
                payloads.add(new JSONObject(parts[2]));
            }
        }
        return payloads;
    }

    /** The params of each emitted JS event of that name, as JSON text. */
    public static List<String> jsEvents(String eventName) {
        List<String> params = new ArrayList<>();
        for (String message : logs("RCTDeviceEventEmitter")) {
            // The name must be followed by a space, so an event whose name merely begins with
            // another event's name is not counted.
            if (message.startsWith(eventName + " ")) {
                params.add(message.substring(eventName.length() + 1));
            }
        }
        return params;
    }

    /** The analytics records of that event name (or user_* type). */
    public static List<JSONObject> analytics(String name) throws Exception {
        List<JSONObject> records = new ArrayList<>();
        for (String message : logs("ThinkingAnalytics")) {
            JSONObject record = new JSONObject(message);
            // A record matches on either key, so one name finds both events and user operations.
            if (name.equals(record.optString("#event_name")) || name.equals(record.optString("#type"))) {
                records.add(record);
            }
        }
        return records;
    }
}
