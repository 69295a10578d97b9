/*
 * Checks the app's start-up and activity lifecycle on an activity that Robolectric launches. The
 * first test reads what start-up leaves behind: the plugins held by AgentManger, the app version,
 * the core config and module versions, and one initialization analytics event. The second fakes
 * Build.SUPPORTED_ABIS, rebuilds the process and reads the system_digits property of a logged
 * event. The third registers recording proxies and drives the activity controller, then checks the
 * order in which the callbacks arrive. The controller and activity fields and the analytics, logs,
 * idle and resetProcessState helpers come from AppTestBase.
 */
package com.fenvitra.iris.adventure;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.PluginListener;
import com.belsalix.xsdk.PluginWrapper;
import com.brirenex.kms.core.ActivityListener;
import com.brirenex.kms.bridge.AnalyticsBridgeHelper;
import com.brirenex.kms.bridge.UserBridgeHelper;
import com.brirenex.kms.core.CoreWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Start and lifecycle, from the launched activity. */
public class StartTest extends AppTestBase {

    @Test
    public void startCreatesPluginsAndModulesAndReadsAppInfo() throws Exception {
        AgentManger agents = AgentManger.getInstance();
        assertEquals("Admob", agents.getAdsPlugin().getPluginName());
        assertEquals("thinkingdata", agents.getAnalyticsPlugin("thinkingdata").getPluginName());
        assertEquals("googleplay", agents.getUserPlugin("googleplay").getPluginName());
        assertEquals("googleplay", agents.getIAPPlugin("googleplay").getPluginName());
        assertEquals("1.3.3(140)", UserBridgeHelper.getAppVersion());
        assertEquals("http://127.0.0.1:8091", CoreWrapper.getKmsConfig().get("Host"));
        assertEquals("1.2.0", CoreWrapper.getModulesVersion().get("auth"));
        // Start-up must log the initialization end exactly once, so a start path that ran twice
        // would fail here.
        assertEquals(1, analytics("kms_initialization_end").size());
    }

    @Test
    public void systemDigitsComesFromTheWidestKnownAbi() throws Exception {
        // Build.SUPPORTED_ABIS is a static field shared by the whole test JVM, so the real list is
        // kept and then restored in the finally block.
        String[] abis = Build.SUPPORTED_ABIS;
        try {
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"armeabi-v7a", "arm64-v8a"});
            // The ABI list is changed before relaunch so that start-up runs again and sees the
            // faked list.
            relaunch();
            AnalyticsBridgeHelper.logEvent("{\"eventType\":\"level_up\",\"xsdkName\":\"\",\"eventParam\":\"{}\"}");
            // With arm64-v8a among the ABIs the property is "64".
            assertEquals("64", analytics("level_up").get(0).getJSONObject("properties").getString("system_digits"));

            // With only an unknown ABI such as mips, the expected value is the ABI list itself
            // with a trailing comma: {"mips"} gives "mips,".
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"mips"});
            relaunch();
            AnalyticsBridgeHelper.logEvent("{\"eventType\":\"level_up\",\"xsdkName\":\"\",\"eventParam\":\"{}\"}");
            assertEquals("mips,", analytics("level_up").get(0).getJSONObject("properties").getString("system_digits"));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
        }
    }

    @Test
    public void lifecycleReachesPluginsModulesAndIronSource() throws Exception {
        List<String> steps = new ArrayList<>();
        // A dynamic proxy turns every PluginListener callback into a "plugin <method>" entry, so
        // no callback has to be implemented by hand.
        PluginWrapper.addListener((PluginListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PluginListener.class}, (proxy, method, args) -> steps.add("plugin " + method.getName())));
        CoreWrapper.addListener((ActivityListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ActivityListener.class}, (proxy, method, args) -> steps.add("kms " + method.getName())));
        controller.pause().resume();
        controller.newIntent(new Intent("test"));
        activity.startActivityForResult(new Intent("pick"), 5);
        shadowOf(activity).receiveResult(new Intent("pick"), Activity.RESULT_OK, new Intent());
        controller.pause().stop().restart().destroy();
        // Plugin listeners are expected before core listeners on every step except onRestart,
        // where "kms onRestart" comes first.
        assertEquals(Arrays.asList("plugin onPause", "kms onPause", "plugin onResume", "kms onResume",
                "plugin onNewIntent", "kms onNewIntent", "plugin onActivityResult", "kms onActivityResult",
                "plugin onPause", "kms onPause", "plugin onStop", "kms onStop", "kms onRestart", "plugin onRestart",
                "plugin onDestroy", "kms onDestroy"), steps);
        // subList(1, 4) skips the first IronSource log entry and checks the next three: the first
        // pause, the resume, then the second pause.
        assertEquals(Arrays.asList("onPause", "onResume", "onPause"), logs("IronSource").subList(1, 4));
    }

    /**
     * Clears process state and the Robolectric log before building a new activity, so
     * analytics("level_up").get(0) sees only the event logged after this launch.
     */
    private void relaunch() throws Exception {
        resetProcessState();
        ShadowLog.reset();
        // setup() drives the new activity through create, start and resume, as a real launch
        // would.
        controller = Robolectric.buildActivity(com.unity3d.player.UnityMainPlayerActivity.class).setup();
        activity = controller.get();
        idle();
    }
}
