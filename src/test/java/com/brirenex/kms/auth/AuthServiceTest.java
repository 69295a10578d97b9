/*
 * Checks rules held inside AuthService. Logout reaches the JS login bundle only when a channel is
 * logged in. Header info is sent to Unity with its user id turned to text. A user is a newbie for
 * one day after registering, and the bundle receives the colour as an RGBA string. Several tests
 * first report the login view as initialised through onLoginViewInitSuccess.
 */
package com.brirenex.kms.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirenex.kms.auth.module.AuthReactJavaModule;
import com.brirenex.kms.bridge.OAuthBridgeHelper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.fenvitra.iris.adventure.AppTestBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The rules auth rests on: channel login counting, header user id, newbie, background colour. */
public class AuthServiceTest extends AppTestBase {

    static AuthReactJavaModule module() {
        return AuthService.getInstance().getCurrentReactContext().getNativeModule(AuthReactJavaModule.class);
    }

    /**
     * The newest message to Unity on the OAuth channel; get fails if there is none.
     */
    static JSONObject lastUnity() throws Exception {
        List<JSONObject> all = unity("java_KMSOAuthMessage");
        return all.get(all.size() - 1);
    }

    @Test
    public void logoutAsksTheBundleOnlyWhenSomeChannelIsLoggedIn() throws Exception {
        // With no channel entries, and again with both entries false, logout answers Unity
        // directly with code 8 and sends no AUTH_NATIVE_THIRD_LOGOUT event to JS.
        module().onLoginViewInitSuccess(true);
        AuthService auth = AuthService.getInstance();
        OAuthBridgeHelper.doLogout("");
        auth.channelLogin.put("googleplay", false);
        auth.channelLogin.put("facebook", false);
        OAuthBridgeHelper.doLogout("");
        assertEquals(2, unity("java_KMSOAuthMessage").stream().filter(m -> m.optInt("code") == 8).count());
        assertEquals(0, jsEvents("AUTH_NATIVE_THIRD_LOGOUT").size());

        // Once one channel is true, logout goes to the bundle instead, and Unity gets no third
        // message.
        auth.channelLogin.put("facebook", true);
        OAuthBridgeHelper.doLogout("");
        assertEquals(1, jsEvents("AUTH_NATIVE_THIRD_LOGOUT").size());
        assertEquals(2, unity("java_KMSOAuthMessage").size());
    }

    @Test
    public void realNameResultBeforeAnyRequestIsDropped() throws Exception {
        // No real-name check was requested, so the result is dropped and no message reaches Unity.
        AuthService.getInstance().onCheckRealNameSuccess(true, new HashMap());
        assertTrue(unity("java_KMSOAuthMessage").isEmpty());
    }

    @Test
    public void headerUserIdBecomesTextOtherValuesStay() throws Exception {
        module().onLoginViewInitSuccess(true);
        OAuthBridgeHelper.doLogin(true);
        idle();
        WritableMap headers = Arguments.createMap();
        // A numeric user id of 12345.0 reaches Unity as the string "12345". Other numbers, such as
        // 1.5, keep their type, and strings pass unchanged.
        headers.putDouble("x-k7-userid", 12345.0);
        headers.putDouble("x-k7-ts", 1.5);
        headers.putString("x-k7-token", "tk");
        module().onHeaderInfos(headers);
        assertEquals("{\"x-k7-userid\":\"12345\",\"x-k7-ts\":1.5,\"x-k7-token\":\"tk\"}",
                lastUnity().getJSONObject("msg").toString());

        headers = Arguments.createMap();
        headers.putString("x-k7-userid", "u-1");
        module().onHeaderInfos(headers);
        assertEquals("u-1", lastUnity().getJSONObject("msg").getString("x-k7-userid"));
    }

    @Test
    public void newbieForLessThanADaySinceRegistering() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        // Times are written in the pattern the module parses. One hour ago and 23h59m ago are
        // within a day; 24h01m ago is not. Unparsable or empty text does not count as newbie.
        module().setRegisterTime(format.format(new Date(now - 3_600_000)));
        assertTrue(AuthService.isNewBie());
        module().setRegisterTime(format.format(new Date(now - 86_400_000 + 60_000)));
        assertTrue(AuthService.isNewBie());
        module().setRegisterTime(format.format(new Date(now - 86_400_000 - 60_000)));
        assertFalse(AuthService.isNewBie());
        module().setRegisterTime("yesterday");
        assertFalse(AuthService.isNewBie());
        module().setRegisterTime("");
        assertFalse(AuthService.isNewBie());
    }

    @Test
    public void backgroundColourIsRgbaHex() {
        // An ARGB int becomes RGBA hex: 0x05112233 has alpha 05 and RGB 112233, giving
        // "#11223305". An alpha of FF ends the second one as lowercase "ff".
        AuthService.getInstance().setBackgroundColor(0x05112233);
        assertEquals("#11223305", module().getBackgroundColor());
        AuthService.getInstance().setBackgroundColor(0xFF336699);
        assertEquals("#336699ff", module().getBackgroundColor());
    }
}
