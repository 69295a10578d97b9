/*
 * Checks that remote-config getters answer on "java_XSDKRemoteMessage" with the requested key as
 * "param" and the result as "value" text. setDefaults first loads the defaults XML, passed as its
 * resource id in decimal. Known keys return the file's values; unknown keys return "0.0" for
 * getDouble and "" for getString.
 */
package com.brirenex.kms.bridge;

import static org.junit.Assert.assertEquals;

import com.fenvitra.iris.adventure.AppTestBase;
import com.fenvitra.iris.adventure.R;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Unity's remote-config requests, answered on the remote-config message. */
public class RemoteBridgeHelperTest extends AppTestBase {

    /**
     * remoteConfig is private static, so it is reached by reflection and invoked with a null
     * target, and its argument is {method, param} JSON.
     */
    private static void remoteConfig(String method, String param) throws Exception {
        Method remoteConfig = RemoteBridgeHelper.class.getDeclaredMethod("remoteConfig", String.class);
        remoteConfig.setAccessible(true);
        remoteConfig.invoke(null, new JSONObject().put("method", method).put("param", param).toString());
    }

    /** The "value" that answers the getter, after checking that it answers its key. */
    private static String request(String method, String key) throws Exception {
        remoteConfig(method, key);
        // Answers accumulate, so the last one belongs to this request.
        List<JSONObject> answers = unity("java_XSDKRemoteMessage");
        JSONObject answer = answers.get(answers.size() - 1);
        assertEquals(key, answer.getString("param"));
        return answer.getString("value");
    }

    @Test
    public void gettersAnswerTheDefaultsFileAndEmptyValuesForUnknownKeys() throws Exception {
        remoteConfig("setDefaults", String.valueOf(R.xml.remote_config_defaults));
        assertEquals("120", request("getLong", "max_energy"));
        assertEquals("true", request("getBoolean", "daily_reward_enabled"));
        assertEquals("Spring festival", request("getString", "event_banner_text"));
        assertEquals("0.0", request("getDouble", "missing"));
        assertEquals("", request("getString", "missing"));
    }
}
