/*
 * Drives the app under Robolectric from a script of calls. launch registers two sensors before the
 * base class starts the activity. run then reads each line of the calls file and splits it into
 * Target.method and a JSON argument array. It offers the pair to player for lifecycle, dialog,
 * view and sensor actions, or else to invoke for reflective calls on React native modules or
 * bridge classes. After every line it waits for busy OkHttp threads and idles the looper. report
 * then runs any activities the line started and prints log items, dialogs, toasts and vibrations,
 * with per-kind counters so each item is printed once.
 */
package com.fenvitra.iris.adventure;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.brirenex.kms.core.CoreWrapper;
import com.brirenex.kms.iap.IAPService;
import com.brirenex.kms.iap.module.IAPReactJavaModule;
import com.brirenex.kms.web.WebService;
import com.brirenex.kms.web.module.WebReactJavaModule;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringJoiner;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/**
 * Does Unity's part, and the JS bundles' part, for the README's start command: the activity is
 * launched (AppTestBase), then each line of the calls file (-Dcalls=FILE) is run on the main
 * looper and what came back is printed. A line is "Target.method [JSON arguments]", where Target
 * is a class of com.brirenex.kms.bridge (a static call, as Unity makes it, or a call on its
 * getInstance()), a React module name (a call into that module, as the JS bundle makes it), a fully
 * qualified class (a static call, e.g. a stand-in's setting), or Activity, Dialog, View or Sensor
 * (Android's and the player's part). Lines starting with # are skipped.
 */
public class StartExample extends AppTestBase {
    /**
     * Kept as fields so sense sends events for the same Sensor instances that were registered in
     * launch and that listeners subscribed to.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
    /**
     * Index of the next ShadowLog item printReports has not printed yet; it only grows, so no log
     * item is printed twice across reports.
     */
    private int printed;
    /**
     * Index of the next entry in ShadowDialog's shown-dialog list that printScreen has not
     * printed; that list keeps dismissed dialogs too, so indexes stay stable.
     */
    private int dialogsPrinted;
    /**
     * Shown-toast count at the last print; printScreen prints only the latest toast's text, so two
     * toasts from one line give one output line.
     */
    private int toastsPrinted;

    /** The device has an accelerometer and a light sensor before the app starts. */
    @Before
    @Override
    public void launch() throws Exception {
        // Added before super.launch so both sensors already exist when the activity starts and
        // looks them up.
        sensors().addSensor(accelerometer);
        sensors().addSensor(light);
        super.launch();
    }

    @Test
    public void run() throws Exception {
        System.out.println("== started " + activity.getClass().getName());
        // Prints whatever the launch itself produced before the first script line runs.
        report();
        // Started before the first line, so any request a call sends to the configured host gets
        // an answer; it stays up until every line has run.
        MockWebServer kms = serveKms();
        String file = System.getProperty("calls", "example/sample-calls.txt");
        for (String line : Files.readAllLines(Paths.get(file))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Echoing the line first makes the output read as a call followed by its results.
            System.out.println("> " + line);
            int space = line.indexOf(' ');
            String call = space < 0 ? line : line.substring(0, space);
            // Everything after the first space must be a JSON array. For example, 'Sensor.light
            // [12.5]' gives call 'Sensor.light' and args [12.5], while a line with no space gets
            // []. Malformed JSON throws here, outside the try, and ends the whole run.
            JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
            // Splitting at the last dot keeps fully qualified targets whole: 'com.a.B.set' gives
            // target 'com.a.B' and method 'set'. A call with no dot gives -1, and the substring
            // inside the try then throws, which prints as failed.
            int dot = call.lastIndexOf('.');
            try {
                // player owns only the exact pairs in its switch; any other method on Activity,
                // Dialog, View or Sensor goes on to invoke like any other target.
                if (!player(call.substring(0, dot), call.substring(dot + 1), args)) {
                    Object result = invoke(call.substring(0, dot), call.substring(dot + 1), args);
                    if (result != null) {
                        System.out.println("  returned: " + result);
                    }
                }
            } catch (Exception e) {
                // Method.invoke wraps the called method's exception in InvocationTargetException,
                // so the cause is printed when present to show the real failure.
                System.out.println("  failed: " + (e.getCause() != null ? e.getCause() : e));
            }
            // Blocks until no OkHttp thread is RUNNABLE, so network work the line started is not
            // mid-run when the looper is idled; threads that are waiting or blocked do not hold
            // this up.
            waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().startsWith("OkHttp") && t.getState() == Thread.State.RUNNABLE));
            // Gives the main looper 1500 ms to run what the line and any responses posted before
            // the report reads the results.
            idleFor(1500);
            report();
        }
        kms.shutdown();
    }

    /** The KMS server's part: the files under example/kms, at the KMS config's Host. */
    private static MockWebServer serveKms() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    // The request path maps onto a file under example/kms relative to the working
                    // directory; for example, /a/b.json reads example/kms/a/b.json. The query is
                    // ignored because encodedPath excludes it.
                    return new MockResponse().setBody(new String(Files.readAllBytes(
                            Paths.get("example/kms" + request.getRequestUrl().encodedPath()))));
                } catch (Exception e) {
                    // A missing or unreadable file becomes a 404 rather than a server error.
                    return new MockResponse().setResponseCode(404);
                }
            }
        });
        URI host = URI.create(CoreWrapper.getKmsConfig().get("Host"));
        // Binds to the host and port from the config's Host URL, so the app's own requests reach
        // this server unchanged.
        server.start(InetAddress.getByName(host.getHost()), host.getPort());
        return server;
    }

    /** Runs the activities started since the last call, prints what came back and what was shown. */
    private void report() throws Exception {
        // Started activities run first, so log items and dialogs they produce are printed in the
        // same report.
        runStartedActivities();
        printReports();
        printScreen();
    }

    /** Android's and the player's part; false where the target is none of theirs. */
    private boolean player(String target, String name, JSONArray args) throws Exception {
        // Switching on the joined name matches only these exact pairs; every handled case returns
        // true, even one with no visible effect.
        switch (target + "." + name) {
            case "Activity.pause": controller.pause(); break;
            case "Activity.resume": controller.resume(); break;
            case "Activity.stop": controller.stop(); break;
            case "Activity.restart": controller.restart(); break;
            case "Activity.destroy": controller.destroy(); break;
            // Delivers a fresh intent naming the activity's own class, with no action or extras.
            case "Activity.newIntent": controller.newIntent(new Intent(activity, activity.getClass())); break;
            case "Activity.result": {
                // the latest intent started for a result; a screen that is not OK answers no data
                ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
                // args[0] is the result code. For example, [-1] is RESULT_OK and gets an empty
                // Intent, while [0] is RESULT_CANCELED and gets null data. With no pending
                // request, request is null and the line prints as failed.
                int code = args.getInt(0);
                shadowOf(activity).callOnActivityResult(request.requestCode, code, code == Activity.RESULT_OK ? new Intent() : null);
                break;
            }
            case "Dialog.click": {
                // Matches a shown view by its text, not its id; for example, 'Dialog.click ["OK"]'
                // clicks the first visible text view reading exactly OK. If no dialog is showing,
                // topDialog is null and the line fails.
                View view = find(topDialog().getWindow().getDecorView(), args.getString(0));
                if (view == null) throw new IllegalArgumentException("no " + args.getString(0) + " in the dialog");
                view.performClick();
                break;
            }
            // Finds the view by resource id name. For example, 'View.type ["name", "abc"]' sets
            // the text of the view with id name to abc; type fails the line if that view is not a
            // TextView.
            case "View.click": findView(args.getString(0)).performClick(); break;
            case "View.type": ((TextView) findView(args.getString(0))).setText(args.getString(1)); break;
            case "Sensor.accelerometer":
                Thread.sleep(110); // a real sensor's samples come at least the toolkit's 100 ms apart
                sense(accelerometer, args);
                break;
            // Light events are sent at once, with no spacing between them.
            case "Sensor.light": sense(light, args); break;
            default: return false;
        }
        return true;
    }

    /**
     * The shadow of the application's sensor manager, shared by launch, which adds sensors, and
     * sense, which feeds them.
     */
    private static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * Each JSON number becomes one sensor value, in order; for example, [0, 9.8, 0] gives x, y and
     * z for the accelerometer. The event goes to every listener registered for that sensor.
     */
    private static void sense(Sensor sensor, JSONArray args) throws Exception {
        float[] values = new float[args.length()];
        for (int i = 0; i < values.length; i++) values[i] = (float) args.getDouble(i);
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    /** The dialog shown last that still shows, or null. */
    private static Dialog topDialog() {
        // Walks from the newest shown dialog backwards and skips the ones no longer showing, which
        // the list still holds.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) return dialogs.get(i);
        }
        return null;
    }

    /** The view with that id name in the dialog on top, else in the activity. */
    private View findView(String idName) {
        // Id names resolve in the app's own package. The top dialog is searched first, so a view
        // in it wins over a view with the same id in the activity beneath.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        Dialog dialog = topDialog();
        View view = dialog == null ? null : dialog.findViewById(id);
        view = view != null ? view : activity.findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view " + idName);
        return view;
    }

    /** The shown view with that text under root, or null; with no text, each shown text into texts. */
    private static View find(View root, String text, StringJoiner... texts) {
        // A view that is not VISIBLE cuts off its whole subtree, so text inside it is neither
        // matched nor collected.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            // When text is null, equals never matches, so the walk visits the whole tree and only
            // collects text.
            if (((TextView) root).getText().toString().equals(text)) return root;
            // texts is varargs: the click lookup passes none and collects nothing, while
            // printScreen passes one joiner.
            for (StringJoiner joiner : texts) joiner.add(((TextView) root).getText());
        }
        // The loop condition doubles as the ViewGroup check, so a leaf runs no iterations. The
        // search is depth-first, so the first match in layout order wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text, texts);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Runs each activity of this app that was started by intent, as Android does, until its own
     * finish(); prints the other intents.
     */
    private void runStartedActivities() throws Exception {
        // Drains the started-intent queue one intent at a time until getNextStartedActivity
        // returns null.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            ComponentName component = intent.getComponent();
            // An intent with no component, or one aimed at another package, is only printed as its
            // action, data and extras.
            if (component == null || !component.getPackageName().equals(activity.getPackageName())) {
                System.out.println("  intent: " + intent.getAction() + " " + intent.getDataString() + " " + intent.getExtras());
                continue;
            }
            System.out.println("  started: " + component.getClassName());
            // Follows Android's order for a switch: the current activity pauses, setup creates,
            // starts and resumes the new one, and then the old one stops.
            controller.pause();
            ActivityController<? extends Activity> started = Robolectric.buildActivity(
                    Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup();
            controller.stop();
            // Gives the started activity up to 20 rounds of 1500 ms, 30 seconds in all, to call
            // finish; after that it is torn down anyway.
            for (int i = 0; i < 20 && !started.get().isFinishing(); i++) idleFor(1500);
            started.pause();
            // On return, the first activity restarts and resumes before the finished one stops and
            // is destroyed, as on a device.
            controller.restart().resume();
            started.stop().destroy();
            idle();
        }
    }

    /** Prints the dialogs, toasts and vibrations shown since the last call. */
    private void printScreen() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Each new dialog prints as the ' / '-joined texts of its shown text views, for example
        // 'dialog: Buy? / OK / Cancel'.
        for (; dialogsPrinted < dialogs.size(); dialogsPrinted++) {
            StringJoiner texts = new StringJoiner(" / ");
            find(dialogs.get(dialogsPrinted).getWindow().getDecorView(), null, texts);
            System.out.println("  dialog: " + texts);
        }
        if (ShadowToast.shownToastCount() > toastsPrinted) {
            toastsPrinted = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        // A pattern vibration prints the pattern array; otherwise a one-shot prints its length in
        // ms. reset clears the shadow so the same vibration is not printed again in the next
        // report.
        if (vibrator.getPattern() != null || vibrator.getMilliseconds() > 0) {
            System.out.println("  vibrate: " + (vibrator.getPattern() != null
                    ? Arrays.toString(vibrator.getPattern()) : vibrator.getMilliseconds() + " ms"));
            ShadowVibrator.reset();
        }
    }

    /**
     * Resolves target in order. A React module whose getName equals target comes first; otherwise
     * target is a class name, and a name with no dot gets the bridge package prefix.
     */
    private Object invoke(String target, String name, JSONArray args) throws Exception {
        Object receiver = null;
        Class<?> type;
        NativeModule module = findModule(target);
        if (module != null) {
            receiver = module;
            type = module.getClass();
        } else {
            type = Class.forName(target.contains(".") ? target : "com.brirenex.kms.bridge." + target);
            try {
                // When the class has a public static getInstance, it supplies the receiver for
                // instance methods; getMethod finds only public methods.
                receiver = type.getMethod("getInstance").invoke(null);
            } catch (NoSuchMethodException e) {
                // a class of static calls only
            }
        }
        // Searches only methods declared on the class itself, not inherited ones. The first with
        // the right name and argument count wins, and getDeclaredMethods has no set order, so
        // same-arity overloads are picked unpredictably.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length()
                    && (receiver != null || Modifier.isStatic(method.getModifiers()))) {
                // Lets non-public methods be called too.
                method.setAccessible(true);
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = convert(args.get(i), types[i]);
                }
                // A void method returns null here, which run does not print.
                return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : receiver, values);
            }
        }
        // For example, 'X.y [1, 2]' with no two-parameter y fails with 'X.y with 2 arguments'.
        throw new NoSuchMethodException(target + "." + name + " with " + args.length() + " arguments");
    }

    private static NativeModule findModule(String name) {
        // Checks each service's current React context in turn and skips any service whose context
        // is still null.
        List<ReactContext> contexts = Arrays.asList(AuthService.getInstance().getCurrentReactContext(),
                IAPService.getInstance().getCurrentReactContext(), WebService.getInstance().getCurrentReactContext());
        for (ReactContext context : contexts) {
            // Only these three module classes are looked up, and the name the JS side uses, from
            // getName, must equal target exactly.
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
        // For a String parameter, JSON null becomes Java null and anything else its text; for
        // example, 42 becomes "42".
        if (type == String.class) return value == JSONObject.NULL ? null : value.toString();
        // Numbers are narrowed with Number's methods, so 3.7 passed to an int parameter becomes 3.
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        if (type == long.class || type == Long.class) return ((Number) value).longValue();
        if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
        // JSON true and false already parse as Boolean, so they pass through unchanged.
        if (type == boolean.class || type == Boolean.class) return value;
        // A long[] parameter takes a JSON array of numbers.
        if (type == long[].class) {
            JSONArray array = (JSONArray) value;
            long[] longs = new long[array.length()];
            for (int i = 0; i < longs.length; i++) longs[i] = array.getLong(i);
            return longs;
        }
        if (type == Callback.class) {
            // A Callback parameter gets one that prints its arguments as a JSON array, so the
            // answer to a JS-style call shows up as a callback line.
            return (Callback) values -> System.out.println("  callback: " + new JSONArray(Arrays.asList(values)));
        }
        // Checked before ReadableMap, so a parameter HashMap can be assigned to, such as Map, gets
        // a plain HashMap built by toHashMap.
        if (type.isAssignableFrom(HashMap.class)) return jsonToMap((JSONObject) value).toHashMap();
        if (ReadableMap.class.isAssignableFrom(type)) return jsonToMap((JSONObject) value);
        if (ReadableArray.class.isAssignableFrom(type)) return jsonToArray((JSONArray) value);
        // Any other parameter type gets the parsed JSON value as it is.
        return value;
    }

    private static WritableMap jsonToMap(JSONObject json) throws Exception {
        WritableMap map = Arguments.createMap();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = json.get(key);
            // Recurses into nested objects and arrays. Every number becomes a double, so {"n": 3}
            // stores n as 3.0.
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
            // Applies the same mapping as jsonToMap, element by element, keeping order.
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
        // Items whose tag matches none below are still counted as printed and skipped, so the
        // index stays in step with the log.
        for (; printed < items.size(); printed++) {
            org.robolectric.shadows.ShadowLog.LogItem item = items.get(printed);
            if (item.tag.equals("UnitySendMessage")) System.out.println("  to Unity: " + item.msg);
            if (item.tag.equals("RCTDeviceEventEmitter")) System.out.println("  to JS: " + item.msg);
            if (item.tag.equals("ThinkingAnalytics")) System.out.println("  analytics: " + item.msg);
            if (item.tag.equals("PluginStandIn")) System.out.println("  plugin: " + item.msg);
            if (item.tag.equals("IronSource")) System.out.println("  IronSource: " + item.msg);
        }
    }
}
