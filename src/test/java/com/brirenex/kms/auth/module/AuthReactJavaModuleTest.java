/*
 * Checks what AuthReactJavaModule returns to the JS login bundle. This covers device ids, module
 * parameters and KMS config, channel and plugin names, and signature fingerprints. It also covers
 * the install referrer parameter, native alert dialogs, risk control and verification, and the
 * user id passed on at login. Values come from the test app's configuration and from Robolectric's
 * package manager.
 */
package com.brirenex.kms.auth.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.Signature;

import com.android.installreferrer.api.InstallReferrerClient;
import com.brirenex.kms.auth.AuthService;
import com.brirenex.kms.bridge.OAuthBridgeHelper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.fenvitra.iris.adventure.AppTestBase;
import com.unity3d.player.UnityMainPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Auth: what AuthReactJavaModule answers the JS login bundle. */
public class AuthReactJavaModuleTest extends AppTestBase {

    static AuthReactJavaModule module() {
        return AuthService.getInstance().getCurrentReactContext().getNativeModule(AuthReactJavaModule.class);
    }

    @Test
    public void answersDeviceAppAndPluginQueries() throws Exception {
        AuthReactJavaModule module = module();
        // The original device id doubles as the utdid in device info. v2 and v3 are each 32
        // lowercase hex characters and differ from each other.
        String original = module.getOriginalDeviceID();
        assertEquals(original, module.getDeviceInfo().getString("utdid"));
        assertTrue(module.getDeviceInfo().hasKey("os_name"));
        assertTrue(module.getDeviceIDv2().matches("[0-9a-f]{32}"));
        assertTrue(module.getDeviceIDv3().matches("[0-9a-f]{32}"));
        assertNotEquals(module.getDeviceIDv2(), module.getDeviceIDv3());

        Map<String, Object> params = new HashMap<>();
        params.put("guest_login", "true");
        params.put("channels", "googleplay");
        assertEquals(params, module.getModuleParams().toHashMap());
        // Host and Stage come from the test configuration; AppManagerTest changes Host through
        // CoreWrapper.
        assertEquals("http://127.0.0.1:8091", module.getKmsConfig().getString("Host"));
        assertEquals("release", module.getKmsConfig().getString("Stage"));
        assertEquals("googleplay", module.getChannelPlatform());
        assertEquals(Collections.singletonList("googleplay"), module.getUserPlugins().toArrayList());
        assertEquals("googleplay", module.getPluginName());
        // With nothing set up, the storage path and an unknown referrer parameter are empty
        // strings, not null.
        assertEquals("", module.getStorageDirectoryPath());
        assertEquals("", module.getReferrerParam("promo"));

        // Gives the package a known signature so the fingerprints below are fixed. Each is written
        // as uppercase hex byte pairs joined by colons.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        Map<String, Object> codes = module.getFeatureCodeList().toHashMap();
        assertEquals("52:89:DF:73:7D:F5:73:26:FC:DD:22:59:7A:FB:1F:AC", codes.get("MD5"));
        assertEquals("70:37:80:71:98:C2:2A:7D:2B:08:07:37:1D:76:37:79:A8:4F:DF:CF", codes.get("SHA1"));
        // SHA-256 has 32 bytes, which as colon-joined pairs make 32 × 2 + 31 = 95 characters.
        assertEquals(95, ((String) codes.get("SHA256")).length());
    }

    @Test
    public void referrerParamComesFromTheInstallReferrerReadAtStart() throws Exception {
        // The referrer is read when the activity starts. Process state is therefore reset and a
        // fresh activity is built after the referrer is set.
        resetProcessState();
        InstallReferrerClient.setReferrer("https://play.google.com/store?utm_source=google&promo=spring");
        activity = Robolectric.buildActivity(UnityMainPlayerActivity.class).setup().get();
        idle();
        // The value comes from the referrer URL's query: promo=spring gives "spring", and an
        // absent key gives "".
        assertEquals("spring", module().getReferrerParam("promo"));
        assertEquals("", module().getReferrerParam("missing"));
    }

    @Test
    public void alertDialogReportsTheButtonPressed() {
        List<Object> clicked = new ArrayList<>();
        WritableMap args = Arguments.createMap();
        args.putString("title", "Update");
        args.putString("msg", "A new version is ready");
        args.putString("buttonPositive", "OK");
        args.putString("buttonNegative", "Later");
        // The callback receives "buttonClicked" and the button constant, here BUTTON_NEGATIVE
        // after the negative button is pressed.
        module().showAlertDialog(args, result -> clicked.addAll(Arrays.asList(result)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("A new version is ready", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("buttonClicked", DialogInterface.BUTTON_NEGATIVE), clicked);
    }

    @Test
    public void riskVerificationAndTheCrashIdAtLoginGoThroughTheirPlugins() throws Exception {
        AuthReactJavaModule module = module();
        // Before any verification, the risk result has an empty param and a level key. The token
        // stays empty until verify runs.
        JSONObject risk = new JSONObject(module.getRiskControlResult());
        assertEquals("", risk.getString("param"));
        assertTrue(risk.has("level"));
        assertTrue(module.isSupportVerify());
        assertEquals("", module.getVerificationToken());
        module.verify();
        assertNotEquals("", module.getVerificationToken());

        // A login with user id 42 must pass the id to the crash reporting plugin, whose log line
        // is checked.
        module.onLoginViewInitSuccess(true);
        OAuthBridgeHelper.doLogin(false);
        idle();
        WritableMap login = Arguments.createMap();
        login.putDouble("user_id", 42);
        module.onLoginSuccess(login);
        assertTrue(logs("PluginStandIn").contains("crash: reports carry user id 42"));
    }
}
