/*
 * Drives DeveloperToolkit's sensor gesture through ShadowSensorManager: a burst of strong
 * accelerometer swings, then bright light, then a second burst opens the developer menu dialog,
 * with vibrations marking progress. The toolkit keeps the gesture stage and the last accelerometer
 * values on its singleton. A reset returns it to the start 30 s after the first burst. In the
 * menu, the version dialog lists module versions, and the API dialog writes Host and Stage into
 * CoreWrapper's KMS config only when both are filled.
 */
package com.brirenex.kms.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.TextView;

import com.brirenex.kms.auth.AuthService;
import com.brirenex.kms.auth.module.AuthReactJavaModule;
import com.brirenex.kms.iap.IAPService;
import com.brirenex.kms.iap.module.IAPReactJavaModule;
import com.fenvitra.iris.adventure.AppTestBase;
import com.unity3d.player.UnityMainPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/**
 * Shake, bright light, shake opens the developer menu; its versions and API dialogs. The
 * toolkit times samples by System.currentTimeMillis, which Robolectric does not shadow in app code:
 * samples are sent real time apart.
 */
public class DeveloperToolkitTest extends AppTestBase {
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
    private ShadowSensorManager sensors;
    private ShadowVibrator vibrator;

    /** The device has the two sensors before the app starts. */
    @Before
    public void launchWithSensors() throws Exception {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        sensors = shadowOf(manager);
        sensors.addSensor(accelerometer);
        sensors.addSensor(light);
        // The sensors are added before the process state is reset and the activity rebuilt, so the
        // toolkit started with the activity finds both.
        resetProcessState();
        controller = Robolectric.buildActivity(UnityMainPlayerActivity.class).setup();
        activity = controller.get();
        idle();
        // Events sent through this shadow reach the toolkit only because the activity uses the
        // same manager.
        assertSame(manager, activity.getSystemService(Context.SENSOR_SERVICE));
        vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
    }

    /** Strong samples over 100 ms apart, each swinging 200 m/s² from the last one taken. */
    private void shake(int samples) throws InterruptedException {
        for (int i = 0; i < samples; i++) {
            Thread.sleep(110);
            // Reading the toolkit's last x and sending the opposite sign makes each sample swing
            // 200 from the previous one; the 110 ms sleep clears the 100 ms gap on the real clock.
            float x = DeveloperToolkit.getInstance().mLastX > 0 ? -100 : 100;
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 0, 0}).build());
        }
    }

    private void lux(float value) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{value}).build());
    }

    private Dialog openMenu() throws InterruptedException {
        shake(12); // the first sample only seeds the last values
        lux(20000);
        // No pause separates the bursts, so the stored last values still count and eleven samples
        // are enough.
        shake(11);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void gestureOpensMenuWithVersionsAndApiSettingHostAndStage() throws Exception {
        // Marking auth and IAP init done lets the version dialog list their versions.
        AuthService.getInstance().getCurrentReactContext().getNativeModule(AuthReactJavaModule.class).onLoginViewInitSuccess(true);
        IAPService.getInstance().getCurrentReactContext().getNativeModule(IAPReactJavaModule.class).onKMSIAPInitSuccess(true);
        Dialog main = openMenu();
        assertTrue(main.isShowing());

        // Opening the versions dialog hides the menu; its back button closes it and shows the menu
        // again.
        main.findViewById(R.id.btn_version).performClick();
        Dialog versions = ShadowDialog.getLatestDialog();
        assertFalse(main.isShowing());
        String text = ((TextView) versions.findViewById(R.id.text_version)).getText().toString();
        assertTrue(text, text.contains("auth 版本：1.2.0"));
        versions.findViewById(R.id.btn_back).performClick();
        assertFalse(versions.isShowing());
        main = ShadowDialog.getLatestDialog();
        assertTrue(main.isShowing());

        main.findViewById(R.id.btn_api).performClick();
        Dialog api = ShadowDialog.getLatestDialog();
        ((EditText) api.findViewById(R.id.edit_host)).setText("http://10.0.0.2:9000");
        api.findViewById(R.id.btn_api_ok).performClick();
        // With only a host filled in, a toast asks for both fields, the config keeps its host, and
        // the dialog stays open.
        assertEquals("请输入Host和Stage", ShadowToast.getTextOfLatestToast());
        assertEquals("http://127.0.0.1:8091", CoreWrapper.getKmsConfig().get("Host"));
        assertTrue(api.isShowing());

        ((EditText) api.findViewById(R.id.edit_stage)).setText("beta");
        api.findViewById(R.id.btn_api_ok).performClick();
        assertFalse(api.isShowing());
        assertEquals("http://10.0.0.2:9000", CoreWrapper.getKmsConfig().get("Host"));
        assertEquals("beta", CoreWrapper.getKmsConfig().get("Stage"));
        assertEquals(2, jsEvents("KMS_CORE_MODIFY_KMS_CONFIG").size());
    }

    @Test
    public void gestureStagesAndTheirThirtySecondReset() throws Exception {
        lux(20000); // light before the first burst
        shake(11);  // seed and ten strong samples: no burst yet
        assertNull(vibrator.getPattern());
        shake(1);
        // The eleventh strong sample completes the first burst, marked by the pattern {200, 200}.
        assertArrayEquals(new long[]{200, 200}, vibrator.getPattern());
        // 9000 lux is not bright enough to advance, so the following shake changes nothing and no
        // menu appears.
        lux(9000);
        shake(11);  // the accelerometer is off until bright light
        assertNull(ShadowDialog.getLatestDialog());

        // The reset runs on the main looper 30 s after the burst and vibrates its own pattern.
        idleFor(30000);
        assertArrayEquals(new long[]{200, 200, 300, 400}, vibrator.getPattern());
        lux(20000); // back at the start: light does nothing
        assertArrayEquals(new long[]{200, 200, 300, 400}, vibrator.getPattern());

        shake(12);  // after a pause the first sample only seeds again
        lux(20000);
        idleFor(30000); // too late for the second burst: it counts as a first one
        shake(11);
        // The late second burst vibrated the first-burst pattern again and opened no menu.
        assertArrayEquals(new long[]{200, 200}, vibrator.getPattern());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
