/*
 * Checks the XSDK rules the start depends on: lookups by plugin kind and name, skipping plugins
 * whose class cannot be made, shareProperties reaching the named method on each plugin of a kind,
 * and CoreWrapper's config together with the way core events wait for each JS side's init.
 */
package com.belsalix.xsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirenex.kms.core.CoreWrapper;
import com.fenvitra.iris.adventure.AppTestBase;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The rules the start rests on: plugin lookup, shareProperties routing, the configs. */
public class XsdkRulesTest extends AppTestBase {

    @Test
    public void lookupsAnswerByKindAndNameAndNullWhereThereIsNone() {
        AgentManger agents = AgentManger.getInstance();
        // The test setup's plugin config yields exactly one user plugin and one IAP plugin.
        assertEquals(1, agents.getUserPlugins().size());
        assertEquals(1, agents.getIAPPlugins().size());
        // Lookups for a name that has no plugin return null instead of throwing.
        assertNull(agents.getAnalyticsPlugin("Adjust"));
        assertNull(agents.getIAPPlugin("huawei"));
        assertEquals("true", PluginWrapper.getDeveloperInfo().get("SupportInstallReferrer"));
    }

    @Test
    public void aPluginThatCannotBeCreatedIsSkipped() throws Exception {
        JSONArray plugins = new JSONArray()
                .put(new JSONObject().put("type", "Ads").put("name", "Missing").put("class", "com.example.NoSuchAdapter"))
                .put(new JSONObject().put("type", "Analytics").put("name", "thinkingdata")
                        .put("class", "com.belsalix.xsdk.thinkingdata.AnalyticsAdapter"));
        // The static plugin config is replaced by reflection, so loadAllPlugins sees only these
        // two entries.
        ReflectionHelpers.setStaticField(PluginWrapper.class, "mPluginsConfig", plugins);
        AgentManger.getInstance().loadAllPlugins();
        // The Ads entry names a class that does not exist, so no Ads plugin is loaded, yet the
        // Analytics entry after it still is.
        assertNull(AgentManger.getInstance().getAdsPlugin());
        assertEquals(1, AgentManger.getInstance().getAnalyticsPlugins().size());
    }

    @Test
    public void sharePropertiesCallsTheNamedMethodOnEachPluginOfTheKind() throws Exception {
        Hashtable<String, Object> revenue = new Hashtable<>();
        revenue.put("channel", "Admob");
        revenue.put("value", 1500000L);
        revenue.put("adType", "banner");
        PluginHelper.shareProperties("Analytics", "sendAdRevenue", revenue);
        // An ad revenue value of 1500000 is expected to arrive as a kms_ad_value of 1.5.
        assertEquals(1.5, analytics("kms_get_ad_value").get(0).getJSONObject("properties").getDouble("kms_ad_value"), 0);

        // A table of eventId and eventParam reaches a (String, String) method as those two.
        Hashtable<String, Object> event = new Hashtable<>();
        event.put("eventId", "kms_complete_recharge");
        event.put("eventParam", "{\"kms_recharge_environment\":1}");
        PluginHelper.shareProperties("Analytics", "logEventWithJsonString", event);
        assertEquals(1, analytics("kms_complete_recharge").get(0).getJSONObject("properties").getInt("kms_recharge_environment"));

        // Plugins of another kind, or without the method, are passed over.
        PluginHelper.shareProperties("Ads", "sendAdRevenue", revenue);
        PluginHelper.shareProperties("Analytics", "noSuchMethod", revenue);
        // Neither the Ads call nor the unknown method added a second kms_get_ad_value event.
        assertEquals(1, analytics("kms_get_ad_value").size());
    }

    @Test
    public void kmsConfigGivesModuleParamsAndTakesChanges() throws Exception {
        // The currency comes from the "params" of the "iap" entry under "modules" in the test
        // config.
        assertEquals("USD", CoreWrapper.getModuleParams("iap").getString("currency"));
        // "ads" yields null, whether the config has no entry for it or an entry without params.
        assertNull(CoreWrapper.getModuleParams("ads"));
        assertNull(CoreWrapper.getModuleParams("unknown"));
        CoreWrapper.modifyKMSConfig("Stage", "dev");
        // modifyKMSConfig overwrites the Stage value read from the file.
        assertEquals("dev", CoreWrapper.getKmsConfig().get("Stage"));

        // A core event waits for each module's JS side to report init, then reaches it.
        CoreWrapper.sendCoreEvent("KMS_CORE_MODIFY_KMS_CONFIG", new HashMap<>());
        // No JS side has reported init yet, so every module stores the event instead of emitting
        // it.
        assertTrue(jsEvents("KMS_CORE_MODIFY_KMS_CONFIG").isEmpty());
        com.brirenex.kms.web.WebService.getInstance().initSuccessed(true);
        com.brirenex.kms.auth.AuthService.getInstance().initSuccessed(true);
        // Only the web and auth sides reported init and flushed their stored events, so two
        // arrive, while the IAP event stays stored.
        assertEquals(2, jsEvents("KMS_CORE_MODIFY_KMS_CONFIG").size());
    }
}
