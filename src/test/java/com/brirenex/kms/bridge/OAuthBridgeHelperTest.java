/*
 * Exercises login in both directions: OAuthBridgeHelper's static calls, as Unity makes them,
 * become events to the JS login bundle, read back with jsEvents(name) as JSON payloads. The
 * bundle's replies are played by calling AuthReactJavaModule methods directly, after which the
 * result reaches Unity on "java_KMSOAuthMessage" as JSON with isSuccess, code and info or msg.
 * Until onLoginViewInitSuccess(true), events are held back, so most tests call it first.
 * AuthService holds the shared login state checked here, isLogin and channelLogin per channel, and
 * Google sign-in runs as an activity for result answered through the shadow activity.
 */
package com.brirenex.kms.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.brirenex.kms.auth.AuthService;
import com.brirenex.kms.auth.module.AuthReactJavaModule;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.fenvitra.iris.adventure.AppTestBase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Auth: OAuthBridgeHelper as Unity calls it, the JS login bundle's replies through AuthReactJavaModule. */
public class OAuthBridgeHelperTest extends AppTestBase {

    static AuthReactJavaModule module() {
        // Looked up from AuthService's current React context on every call, not cached.
        return AuthService.getInstance().getCurrentReactContext().getNativeModule(AuthReactJavaModule.class);
    }

    /**
     * The latest Unity message as text, or "" when there is none, so tests compare exact JSON
     * strings whose keys keep put order.
     */
    static String lastUnity() throws Exception {
        List<JSONObject> all = unity("java_KMSOAuthMessage");
        return all.isEmpty() ? "" : all.get(all.size() - 1).toString();
    }

    static String lastEvent(String name) {
        List<String> all = jsEvents(name);
        // null when the event was never sent, which keeps an absent event distinct from an empty
        // "{}" payload.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Test
    public void initStoresEventsUntilTheLoginViewIsReady() throws Exception {
        assertFalse(OAuthBridgeHelper.isInitSuccess());
        // Before init the login request is held: neither JS nor Unity sees anything, even after
        // idling.
        OAuthBridgeHelper.doLogin(true);
        idle();
        assertEquals(Collections.emptyList(), jsEvents("AUTH_NATIVE_AUTO_LOGIN"));
        assertEquals(Collections.emptyList(), unity("java_KMSOAuthMessage"));

        // Init success both tells Unity and releases the held auto-login with its flag.
        module().onLoginViewInitSuccess(true);
        assertEquals("{\"isInitSuccess\":true}", lastUnity());
        assertEquals(Collections.singletonList("{\"AutoLogin\":true}"), jsEvents("AUTH_NATIVE_AUTO_LOGIN"));
        assertTrue(OAuthBridgeHelper.isInitSuccess());
        assertEquals(2, unity("java_KMSOAuthMessage").size());
        // A second init success does not send the held login again, so the event count stays at
        // one.
        module().onLoginViewInitSuccess(true);
        assertEquals(1, jsEvents("AUTH_NATIVE_AUTO_LOGIN").size());
    }

    @Test
    public void loginShowsTheViewAndReportsSuccessAndFailure() throws Exception {
        module().onLoginViewInitSuccess(true);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child count before login: showing the login adds one view, and a success removes it
        // later, which is why waitFor polls for it.
        int views = content.getChildCount();
        OAuthBridgeHelper.doLogin(false);
        idle();
        assertEquals("{\"AutoLogin\":false}", lastEvent("AUTH_NATIVE_AUTO_LOGIN"));
        assertEquals(views + 1, content.getChildCount());

        // JS numbers arrive as doubles; 10000001.0 reaches Unity as the integer 10000001, and code
        // 2 marks a login success.
        module().onLoginSuccess(map("user_id", 10000001.0, "is_register", true, "token", "t1"));
        assertEquals("{\"isSuccess\":true,\"code\":2,\"info\":{\"user_id\":10000001,\"is_register\":true,\"token\":\"t1\"}}",
                lastUnity());
        assertTrue(waitFor(() -> content.getChildCount() == views));
        AnalyticsBridgeHelper.logEvent("{\"eventType\":\"level_up\",\"xsdkName\":\"\",\"eventParam\":\"{}\"}");
        // After login, analytics events carry the user id as "#account_id" text.
        assertEquals("10000001", analytics("level_up").get(0).getString("#account_id"));

        OAuthBridgeHelper.doLogin(true);
        idle();
        // The failure's code and message pass to Unity unchanged, and the service stays logged
        // out.
        module().onLoginFailed(5, "bad password");
        assertEquals("{\"isSuccess\":false,\"code\":5,\"msg\":\"bad password\"}", lastUnity());
        assertFalse(AuthService.getInstance().isLogin);
    }

    @Test
    public void quickMobileAndFeatureCodeLoginAskTheBundle() throws Exception {
        module().onLoginViewInitSuccess(true);
        // Quick login without a channel sends an empty payload, with a channel it sends the
        // third-party quick login event, and mobile login sends the phone login with AutoLogin
        // false.
        OAuthBridgeHelper.doQuickLogin();
        OAuthBridgeHelper.doQuickLogin("googleplay");
        OAuthBridgeHelper.doMobileLogin();
        idle();
        assertEquals("{}", lastEvent("AUTH_NATIVE_QUICK_LOGIN"));
        assertEquals("{\"Loginchannel\":\"googleplay\"}", lastEvent("AUTH_NATIVE_THIRD_QUICK_LOGIN"));
        assertEquals("{\"AutoLogin\":false}", lastEvent("AUTH_NATIVE_PHONE_LOGIN"));
        module().onLoginSuccess(map("user_id", 7.0));
        assertEquals("{\"isSuccess\":true,\"code\":2,\"info\":{\"user_id\":7}}", lastUnity());

        OAuthBridgeHelper.doFeatureCodeLogin();
        idle();
        assertEquals("{}", lastEvent("AUTH_NATIVE_FEATURE_CODE_LOGIN"));
        module().onLoginFailed(3, "code used");
        assertEquals("{\"isSuccess\":false,\"code\":3,\"msg\":\"code used\"}", lastUnity());
    }

    @Test
    public void thirdPartyLoginThroughGooglePlayThenLogout() throws Exception {
        module().onLoginViewInitSuccess(true);
        // Nobody signs in: the channel stays logged out and JS hears the failure.
        module().doThirdplatformLoginWithName("googleplay");
        idle();
        deliverSignInResult();
        assertEquals("{\"Loginchannel\":\"googleplay\",\"Code\":5,\"Msg\":\"signInResult:failed code=12501\"}",
                lastEvent("AUTH_NATIVE_THIRD_LOGIN_FAILED"));
        assertEquals(Boolean.FALSE, AuthService.getInstance().channelLogin.get("googleplay"));

        // Once an account is set, the unnamed login also uses googleplay and forwards its id token
        // and user id.
        GoogleSignIn.setSignInAccount(new GoogleSignInAccount("g-42", "id-token"));
        module().doThirdplatformLogin();
        idle();
        deliverSignInResult();
        assertEquals("{\"Loginchannel\":\"googleplay\",\"Token\":\"id-token\",\"UserId\":\"g-42\"}",
                lastEvent("AUTH_NATIVE_THIRD_LOGIN_SUCCESS"));
        assertEquals(Boolean.TRUE, AuthService.getInstance().channelLogin.get("googleplay"));

        // Logout with an empty channel only asks JS; the Unity reply with code 7 comes when the
        // bundle calls doThirdplatformLogout, which also clears the channel flag and the last
        // Google account.
        OAuthBridgeHelper.doLogout("");
        assertEquals("{}", lastEvent("AUTH_NATIVE_THIRD_LOGOUT"));
        module().doThirdplatformLogout();
        idle();
        assertEquals("{\"isSuccess\":true,\"code\":7,\"msg\":\"\"}", lastUnity());
        assertEquals(Boolean.FALSE, AuthService.getInstance().channelLogin.get("googleplay"));
        assertEquals(null, GoogleSignIn.getLastSignedInAccount(activity));

        // With nobody logged in, logout fails at once with code 8 and no JS round trip.
        OAuthBridgeHelper.doLogout("");
        assertEquals("{\"isSuccess\":false,\"code\":8,\"msg\":\"User is not Login Success\"}", lastUnity());

        // The channel "google" is sent to JS as "googleplay"; the named logout reply arrives
        // without idling.
        OAuthBridgeHelper.doLogout("google");
        assertEquals("{\"Logoutchannel\":\"googleplay\"}", lastEvent("AUTH_NATIVE_THIRD_LOGOUT_WITHNAME"));
        module().doThirdplatformLogoutWithName("googleplay");
        assertEquals("{\"isSuccess\":true,\"code\":7,\"msg\":\"\"}", lastUnity());

        // A result handed to the bridge's onActivityResult reaches the plugin too.
        module().doThirdplatformLogin();
        idle();
        // This time the result goes through SDKWrapper.onActivityResult with the request code the
        // login started with; a second success event shows it reached the Google plugin.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        SDKWrapper.getInstance().onActivityResult(requestCode, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(2, jsEvents("AUTH_NATIVE_THIRD_LOGIN_SUCCESS").size());
    }

    /**
     * Answers the pending sign-in activity with RESULT_OK and empty data, then idles so the result
     * callbacks run.
     */
    private void deliverSignInResult() {
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        idle();
    }

    @Test
    public void bindUnbindAndBindingInfo() throws Exception {
        module().onLoginViewInitSuccess(true);
        OAuthBridgeHelper.doBind();
        OAuthBridgeHelper.doUnBind();
        OAuthBridgeHelper.doQuickBind("googleplay");
        OAuthBridgeHelper.doQuickUnBind("googleplay");
        idle();
        assertEquals("{}", lastEvent("AUTH_NATIVE_LOGIN_BINDING"));
        assertEquals("{}", lastEvent("AUTH_NATIVE_LOGIN_UNBINDING"));
        assertEquals("{\"Channel\":\"googleplay\"}", lastEvent("AUTH_NATIVE_LINK_ACCOUNT"));
        assertEquals("{\"Channel\":\"googleplay\"}", lastEvent("AUTH_NATIVE_UNLINK_ACCOUNT"));

        module().onBindingSuccess(map("channel", "googleplay"));
        module().onBindingFailed(map("channel", "googleplay"));
        module().onUnbindingSuccess(map("channel", "googleplay"));
        module().onUnbindingFailed(map("channel", "googleplay"));
        List<JSONObject> sent = unity("java_KMSOAuthMessage");
        // The last four Unity messages, in call order, are bind success, bind failure, unbind
        // success and unbind failure, with codes 19 to 22; isSuccess alternates starting at true,
        // and msg is the map passed in.
        for (int i = 0; i < 4; i++) {
            JSONObject reply = sent.get(sent.size() - 4 + i);
            assertEquals(19 + i, reply.getInt("code"));
            assertEquals(i % 2 == 0, reply.getBoolean("isSuccess"));
            assertEquals("{\"channel\":\"googleplay\"}", reply.getJSONObject("msg").toString());
        }

        OAuthBridgeHelper.getBindingInfo();
        assertEquals("{}", lastEvent("AUTH_NATIVE_EVENT_GET_BINDING_INFO"));
        WritableArray channels = Arguments.createArray();
        channels.pushString("googleplay");
        // A non-empty channel list answers success with code 24 and an empty msg, hence "true 24
        // "; an empty list answers failure code 23 with the bundle's msg.
        module().onGetBindInfoCallBack(map("channels", channels));
        JSONObject reply = new JSONObject(lastUnity());
        assertEquals("true 24 ", reply.getBoolean("isSuccess") + " " + reply.getInt("code") + " " + reply.getString("msg"));
        module().onGetBindInfoCallBack(map("channels", Arguments.createArray(), "msg", "no binding"));
        reply = new JSONObject(lastUnity());
        assertEquals("false 23 no binding", reply.getBoolean("isSuccess") + " " + reply.getInt("code") + " " + reply.getString("msg"));
    }

    @Test
    public void tokenDeviceIdSpmAndLoginHeaders() throws Exception {
        module().onLoginViewInitSuccess(true);
        OAuthBridgeHelper.refreshOAuthToken("10000001");
        assertEquals("{\"UserId\":\"10000001\"}", lastEvent("AUTH_NATIVE_REFRESH_TOKEN"));
        // The device id set by the bundle is what the bridge returns; the SPM set through the
        // bridge is kept by the module and added as "spm" to analytics events.
        module().setDeviceId("device-1");
        assertEquals("device-1", OAuthBridgeHelper.getDeviceId());
        OAuthBridgeHelper.setSPM("shop.banner");
        assertEquals("shop.banner", module().getSpm());
        AnalyticsBridgeHelper.logEvent("{\"eventType\":\"level_up\",\"xsdkName\":\"\",\"eventParam\":\"{}\"}");
        assertEquals("shop.banner", analytics("level_up").get(0).getJSONObject("properties").getString("spm"));

        OAuthBridgeHelper.doLogin(true);
        idle();
        module().onLoginSuccess(map("user_id", 10000001.0));
        OAuthBridgeHelper.getLoginHeaders();
        assertEquals("{}", lastEvent("AUTH_NATIVE_GET_LOGIN_HEADERS"));
        // The header reply has code 25, and the numeric user id 10000001.0 is sent as the text
        // "10000001".
        module().onHeaderInfos(map("x-k7-userid", 10000001.0, "x-k7-token", "tk"));
        assertEquals("{\"isSuccess\":true,\"code\":25,\"msg\":{\"x-k7-userid\":\"10000001\",\"x-k7-token\":\"tk\"}}",
                lastUnity());
    }
}
