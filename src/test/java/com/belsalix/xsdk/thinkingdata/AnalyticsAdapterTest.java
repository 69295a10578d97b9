/*
 * Checks that analytics records carry the fixed super properties set at start. It covers an event
 * the plugin logs by itself and one passed in from Unity through AnalyticsBridgeHelper. Version
 * code, package name and OS release are read from the running device, so they match whatever
 * Robolectric reports.
 */
package com.belsalix.xsdk.thinkingdata;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageInfo;
import android.os.Build;

import com.brirenex.kms.bridge.AnalyticsBridgeHelper;
import com.fenvitra.iris.adventure.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

/** The default super properties that the plugin sets at start, on its own and on Unity's records. */
public class AnalyticsAdapterTest extends AppTestBase {

    @Test
    public void defaultSuperPropertiesAreOnRecords() throws Exception {
        // eventParam is itself a JSON-encoded string, not a nested object; here it adds no
        // properties of its own.
        AnalyticsBridgeHelper.logEvent("{\"eventType\":\"level_up\",\"xsdkName\":\"\",\"eventParam\":\"{}\"}");
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // kms_initialization_end is expected to be logged during start-up, before this test runs,
        // so both records already exist.
        for (String name : new String[]{"kms_initialization_end", "level_up"}) {
            JSONObject record = analytics(name).get(0);
            assertEquals("iris-adventure-app", record.getString("#app_id"));
            JSONObject props = record.getJSONObject("properties");
            assertEquals("10086", props.getString("app_id"));
            assertEquals("global", props.getString("area"));
            assertEquals("game", props.getString("app_type"));
            assertEquals("iris_adventure", props.getString("app_name"));
            assertEquals("googleplay.default", props.getString("spm"));
            assertEquals("1.3.3", props.getString("app_version_name"));
            assertEquals(info.versionCode, props.getInt("app_version_code"));
            assertEquals(activity.getPackageName(), props.getString("package_name"));
            assertEquals(Build.VERSION.RELEASE, props.getString("os_version"));
        }
    }
}
