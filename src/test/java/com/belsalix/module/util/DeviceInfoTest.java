/*
 * Checks that the auth JS module's device ids are the JNI results of deviceinfo for the device's
 * utdid. It also checks that the GAID lookup fails with an IOException when no advertising id
 * service answers, and that getGAID then gives "".
 */
package com.belsalix.module.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.kms.auth.AuthService;
import com.brirenex.kms.auth.module.AuthReactJavaModule;
import com.facebook.react.bridge.ReadableMap;
import com.fenvitra.iris.adventure.AppTestBase;
import com.ta.utdid2.device.UTDevice;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.Test;

/** Device ids as the login module's JS reads them, and the GAID lookup. */
public class DeviceInfoTest extends AppTestBase {

    @Test
    public void loginModuleHandsOutIdsMadeByTheNativeLibraryFromTheUtdid() throws Exception {
        // This assumes the test base has already started the auth React instance; otherwise
        // getCurrentReactContext is null here.
        AuthReactJavaModule module = AuthService.getInstance().getCurrentReactContext()
                .getNativeModule(AuthReactJavaModule.class);
        deviceinfo info = deviceinfo.getInstance();
        String utdid = UTDevice.getUtdid(activity);

        assertEquals(utdid, module.getOriginalDeviceID());
        String v3 = module.getDeviceIDv3();
        String v2 = module.getDeviceIDv2();
        // v3 must be exactly 32 lower-case hex characters.
        assertTrue(v3.matches("[0-9a-f]{32}"));
        assertEquals(info.getV3DeviceIDFromJNI(deviceinfo.type_utdid, utdid, false), v3);
        // v2 is derived with an empty first argument, unlike v3 and device_sign, which pass
        // deviceinfo.type_utdid.
        assertEquals(info.getV2DeviceIDFromJNI("", utdid, false), v2);
        assertNotEquals(v2, v3);

        ReadableMap map = module.getDeviceInfo();
        assertEquals(utdid, map.getString("utdid"));
        // No advertising id is available under the test, so the map carries an empty gaid.
        assertEquals("", map.getString("gaid"));
        String sign = map.getString("device_sign");
        assertEquals(info.getDeviceSignFromJNI(deviceinfo.type_utdid, utdid, false), sign);
        assertNotEquals(v3, sign);
        assertEquals("Android", map.getString("os_name"));
    }

    @Test
    public void gaidLookupThrowsWhereNoAdvertisingIdServiceAnswers() throws Exception {
        // The lookup runs on its own thread, and waitFor polls until it is done, so the assertions
        // below never see a task that is still running.
        FutureTask<String> lookup = new FutureTask<>(() -> AdvertisingIdClient.getGoogleAdId(activity));
        new Thread(lookup).start();
        assertTrue(waitFor(lookup::isDone));
        try {
            lookup.get();
            throw new AssertionError("no GAID expected");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
        // getGAID swallows the lookup failure and returns "".
        assertEquals("", deviceinfo.getInstance().getGAID(activity));
    }
}
