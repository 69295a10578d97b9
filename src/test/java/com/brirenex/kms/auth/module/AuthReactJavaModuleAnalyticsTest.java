/*
 * Tests the analytics methods that AuthReactJavaModule exposes to the JS login bundle. They cover
 * plain events, events with JSON parameters, shared properties that reach later events, and the
 * distinct id answer. A successful login adds its account id, and the spm set before it, to the
 * records that follow.
 */
package com.brirenex.kms.auth.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirenex.kms.auth.AuthService;
import com.brirenex.kms.bridge.OAuthBridgeHelper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.fenvitra.iris.adventure.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

/** Analytics from the login bundle: AuthReactJavaModule's analytics methods; a login's account id and spm. */
public class AuthReactJavaModuleAnalyticsTest extends AppTestBase {

    private static AuthReactJavaModule module() {
        return AuthService.getInstance().getCurrentReactContext().getNativeModule(AuthReactJavaModule.class);
    }

    /**
     * Properties of the first record of the named event.
     */
    private static JSONObject props(String name) throws Exception {
        return analytics(name).get(0).getJSONObject("properties");
    }

    @Test
    public void analyticsLogEventAndLogEventWithJsonRecordEvents() throws Exception {
        module().analyticsLogEvent("kms_auth_open");
        // The second argument is a JSON string whose keys become event properties.
        module().analyticsLogEventWithJson("kms_auth_click", "{\"button\":\"guest\"}");
        assertEquals("track", analytics("kms_auth_open").get(0).getString("#type"));
        assertEquals("guest", props("kms_auth_click").getString("button"));
    }

    @Test
    public void setAnalyticsSharedPropertiesReachLaterEvents() throws Exception {
        WritableMap datas = Arguments.createMap();
        datas.putString("server", "s1");
        // A double of 7 reads back as the integer 7.
        datas.putDouble("level", 7);
        module().setAnalyticsSharedProperties(datas);
        module().analyticsLogEvent("kms_auth_open");
        assertEquals("s1", props("kms_auth_open").getString("server"));
        assertEquals(7, props("kms_auth_open").getInt("level"));

        // Setting shared properties again replaces server with s2 for later events.
        datas = Arguments.createMap();
        datas.putString("server", "s2");
        datas.putNull("guild"); // left out
        module().setAnalyticsSharedProperties(datas);
        module().analyticsLogEvent("kms_auth_close");
        assertEquals("s2", props("kms_auth_close").getString("server"));
    }

    @Test
    public void getDistinctIdAnswersTheIdAndRecordsIt() throws Exception {
        // The id returned to JS equals the record's own #distinct_id. It is also logged as
        // ta_distinct_id with kms_is_success true.
        String id = module().getDistinctId();
        JSONObject record = analytics("kms_auth_get_ta_distinct_id").get(0);
        assertEquals(record.getString("#distinct_id"), id);
        assertEquals(id, record.getJSONObject("properties").getString("ta_distinct_id"));
        assertTrue(record.getJSONObject("properties").getBoolean("kms_is_success"));
    }

    @Test
    public void loginAccountIdAndSpmReachTheRecordsThatFollow() throws Exception {
        // Logged before login, so this record must carry no #account_id.
        module().analyticsLogEvent("before_login");
        // The spm is set before login and checked only on the record after it.
        OAuthBridgeHelper.setSPM("googleplay.promo");
        OAuthBridgeHelper.doLogin(false);
        idle();
        WritableMap info = Arguments.createMap();
        // A numeric user_id of 10000123 appears as the string "10000123" in #account_id.
        info.putDouble("user_id", 10000123);
        module().onLoginSuccess(info);
        module().analyticsLogEvent("after_login");
        assertFalse(analytics("before_login").get(0).has("#account_id"));
        assertEquals("10000123", analytics("after_login").get(0).getString("#account_id"));
        assertEquals("googleplay.promo", props("after_login").getString("spm"));
    }
}
