/*
 * Drives AnalyticsBridgeHelper's static entry points with JSON strings of the kind Unity sends,
 * then checks what the thinkingdata plugin recorded. Records are read back through the inherited
 * analytics(name) list, one JSONObject per record with "#type" and "properties", and through
 * logs("ThinkingAnalytics"). Every call carries eventType, xsdkName and an eventParam that is
 * itself JSON text, so the helper parses twice. The tests cover routing by xsdkName, timed events,
 * user operations, shared properties that persist into later events, inputs that must record
 * nothing, and property filtering.
 */
package com.brirenex.kms.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.thinkingdata.AnalyticsAdapter;
import com.fenvitra.iris.adventure.AppTestBase;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Analytics from Unity: AnalyticsBridgeHelper's calls, as the thinkingdata plugin records them. */
public class AnalyticsBridgeHelperTest extends AppTestBase {

    /** The call's JSON {eventType, xsdkName, eventParam}; a null eventType is left out. */
    private static String call(String eventType, String xsdkName, String eventParam) throws Exception {
        // eventParam goes in as a string, not a nested object, so text like "not json" reaches the
        // helper's own parsing.
        return new JSONObject().put("eventType", eventType).put("xsdkName", xsdkName)
                .put("eventParam", eventParam).toString();
    }

    /**
     * The index-th record of that name in recording order; index 1 in the first test is the second
     * level_up call.
     */
    private static JSONObject props(String name, int index) throws Exception {
        return analytics(name).get(index).getJSONObject("properties");
    }

    @Test
    public void logEventRecordsTheEventWithItsParams() throws Exception {
        // These calls differ only in routing and params: an empty xsdkName and "thinkingdata" both
        // reach the plugin, and an empty eventParam still records the event, just with no
        // properties of its own.
        AnalyticsBridgeHelper.logEvent(call("level_up", "", "{\"level\":3}"));
        AnalyticsBridgeHelper.logEvent(call("level_up", "thinkingdata", "{\"level\":4}"));
        AnalyticsBridgeHelper.logEvent(call("level_up", "thinkingdata", ""));
        assertEquals(3, analytics("level_up").size());
        // Plain events are recorded as "track"; the last test shows a track_update entry changing
        // this.
        assertEquals("track", analytics("level_up").get(0).getString("#type"));
        assertEquals(3, props("level_up", 0).getInt("level"));
        assertEquals(4, props("level_up", 1).getInt("level"));
        assertFalse(props("level_up", 2).has("level"));
    }

    @Test
    public void timedEventEndCarriesTheDuration() throws Exception {
        AnalyticsBridgeHelper.logTimedEventBegin(call("stage_play", "", ""));
        // The 2500 ms between begin and end comes back as "#duration" 2.5 in seconds, within 0.01;
        // only the end call adds a record, hence size 1.
        idleFor(2500);
        AnalyticsBridgeHelper.logTimedEventEnd(call("stage_play", "thinkingdata", "{\"stage\":\"2\"}"));
        assertEquals(1, analytics("stage_play").size());
        assertEquals(2.5, props("stage_play", 0).getDouble("#duration"), 0.01);
    }

    @Test
    public void setUserPropertiesRecordsTheUserOperation() throws Exception {
        // For user properties the eventType names the operation, and the record is listed under
        // that name.
        AnalyticsBridgeHelper.setUserProperties(call("user_set", "", "{\"nickname\":\"iris\"}"));
        AnalyticsBridgeHelper.setUserProperties(call("user_add", "thinkingdata", "{\"coins\":5}"));
        assertEquals("iris", props("user_set", 0).getString("nickname"));
        assertEquals(5, props("user_add", 0).getInt("coins"));
    }

    @Test
    public void sharedPropertiesGoOnEveryLaterEvent() throws Exception {
        AnalyticsBridgeHelper.logEvent(call("before", "", "{}"));
        AnalyticsBridgeHelper.setSharedProperties(call(null, "", "{\"vip\":\"3\"}"));
        AnalyticsBridgeHelper.logEvent(call("after", "", "{}"));
        AnalyticsBridgeHelper.logEvent(call("after", "thinkingdata", ""));
        // Shared properties apply only from their call on: the earlier event lacks vip, while both
        // later ones carry it, including the one with an empty eventParam.
        assertFalse(props("before", 0).has("vip"));
        assertEquals("3", props("after", 0).getString("vip"));
        assertEquals("3", props("after", 1).getString("vip"));
    }

    @Test
    public void unknownServiceBadParamsOrNoEventTypeRecordNothing() throws Exception {
        // Baseline count of ThinkingAnalytics log lines; none of the calls below may add one,
        // whether the service name is unknown, the params are not JSON or eventType is missing.
        int before = logs("ThinkingAnalytics").size();
        AnalyticsBridgeHelper.logEvent(call("lost", "unknown", "{}"));
        AnalyticsBridgeHelper.logTimedEventBegin(call("timed", "unknown", ""));
        AnalyticsBridgeHelper.setUserProperties(call("user_set", "unknown", "{\"a\":\"1\"}"));
        AnalyticsBridgeHelper.setSharedProperties(call(null, "unknown", "{\"a\":\"1\"}"));
        AnalyticsBridgeHelper.logEvent(call("lost", "", "not json"));
        AnalyticsBridgeHelper.setUserProperties(call("user_set", "", "not json"));
        AnalyticsBridgeHelper.logEvent(call(null, "", "{}"));
        AnalyticsBridgeHelper.setUserProperties(call(null, "", "{\"a\":\"1\"}"));
        assertEquals(before, logs("ThinkingAnalytics").size());

        // The timed begin went to an unknown service, so this end records a plain event without
        // "#duration", and the dropped shared property "a" is absent too.
        AnalyticsBridgeHelper.logTimedEventEnd(call("timed", "", ""));
        assertFalse(props("timed", 0).has("#duration"));
        assertFalse(props("timed", 0).has("a"));
    }

    @Test
    public void emptyXsdkNameReachesEveryServiceAndANameOnlyThatOne() throws Exception {
        // mPlugins maps a plugin type to its services by name; a second AnalyticsAdapter under
        // "second" gives two analytics services to route between.
        Map<String, Map<String, Object>> plugins = ReflectionHelpers.getField(AgentManger.getInstance(), "mPlugins");
        plugins.get("Analytics").put("second", new AnalyticsAdapter(activity));
        AnalyticsBridgeHelper.logEvent(call("to_all", "", "{}"));
        AnalyticsBridgeHelper.logEvent(call("to_one", "second", "{}"));
        AnalyticsBridgeHelper.setUserProperties(call("user_set", "", "{\"a\":\"1\"}"));
        AnalyticsBridgeHelper.setUserProperties(call("user_setOnce", "second", "{\"a\":\"1\"}"));
        // An empty name reached both services, giving two records, while "second" reached only
        // one; user operations route the same way.
        assertEquals(2, analytics("to_all").size());
        assertEquals(1, analytics("to_one").size());
        assertEquals(2, analytics("user_set").size());
        assertEquals(1, analytics("user_setOnce").size());
    }

    @Test
    public void propertyFilteringAndTrackUpdate() throws Exception {
        // Without eventParam the call's own entries are the properties; empty values are dropped.
        AnalyticsBridgeHelper.setSharedProperties("{\"xsdkName\":\"\",\"server\":\"s1\",\"guild\":\"\"}");
        AnalyticsBridgeHelper.setUserProperties(call("user_set", "", "{\"nickname\":\"iris\",\"title\":\"\"}"));
        // A track_update entry makes an updatable event with that id.
        AnalyticsBridgeHelper.logEvent(call("order", "", "{\"track_update\":\"o-1\",\"state\":\"paid\"}"));
        // The track_update value becomes "#event_id", the record's "#type" becomes track_update,
        // and the key itself is removed from the properties.
        JSONObject order = analytics("order").get(0);
        assertEquals("track_update", order.getString("#type"));
        assertEquals("o-1", order.getString("#event_id"));
        assertEquals("paid", props("order", 0).getString("state"));
        assertFalse(props("order", 0).has("track_update"));
        // The shared call had no eventParam, so its own entries served as properties: "server" is
        // kept, while the empty "guild" and "xsdkName" are dropped, as is the empty "title" of the
        // user call.
        assertEquals("s1", props("order", 0).getString("server"));
        assertFalse(props("order", 0).has("guild"));
        assertFalse(props("order", 0).has("xsdkName"));
        assertFalse(props("user_set", 0).has("title"));
    }
}
