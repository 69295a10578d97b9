// Stand-in for ThinkingData's ThinkingAnalyticsSDK: a small working replacement. Each track or
// user_* call is composed as one JSON record
//   {"#type", "#event_name" (tracks), "#event_id" (updates), "#distinct_id", "#account_id" (when
//    logged in), "#time" (ms), "#app_id", "properties"}
// and reported as Log.i("ThinkingAnalytics", record). Nothing is uploaded.
package cn.thinkingdata.android;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class ThinkingAnalyticsSDK {
    public interface DynamicSuperPropertiesTracker {
        JSONObject getDynamicSuperProperties();
    }

    private static final Map<String, ThinkingAnalyticsSDK> INSTANCES = new HashMap<>();
    private final TDConfig config;
    private final String distinctId;
    private final JSONObject superProperties = new JSONObject();
    private final Map<String, Long> timedEvents = new HashMap<>();
    private DynamicSuperPropertiesTracker dynamicTracker;
    private String accountId;
    private int thirdPartySharing;

    private ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
        SharedPreferences prefs = config.context.getSharedPreferences("thinkingdata", 0);
        String id = prefs.getString("distinct_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // The id is kept in this "thinkingdata" preferences file; records never carry the
            // preset device properties that the ThinkingData SDK adds.
            prefs.edit().putString("distinct_id", id).commit();
        }
        distinctId = id;
    }

    /** One instance per app id (within one running app: a new app context starts afresh). */
    public static synchronized ThinkingAnalyticsSDK sharedInstance(TDConfig config) {
        ThinkingAnalyticsSDK sdk = INSTANCES.get(config.appId);
        if (sdk == null || sdk.config.context != config.context) {
            sdk = new ThinkingAnalyticsSDK(config);
            INSTANCES.put(config.appId, sdk);
        }
        return sdk;
    }

    public String getDistinctId() {
        return distinctId;
    }

    public synchronized void login(String accountId) {
        // The account id is held only in memory, so it is lost when the process is rebuilt,
        // whereas ThinkingData keeps the login across restarts.
        this.accountId = accountId;
    }

    public synchronized void logout() {
        accountId = null;
    }

    public synchronized void enableThirdPartySharing(int types) {
        // The flags are only accumulated and nothing here reads them; ThinkingData starts sharing
        // data with the named partners.
        thirdPartySharing |= types;
    }

    public synchronized void setSuperProperties(JSONObject properties) {
        merge(superProperties, properties);
    }

    public synchronized void setDynamicSuperPropertiesTracker(DynamicSuperPropertiesTracker tracker) {
        dynamicTracker = tracker;
    }

    /** The next track of this name carries "#duration" in seconds. */
    public synchronized void timeEvent(String eventName) {
        timedEvents.put(eventName, SystemClock.elapsedRealtime());
    }

    public void track(String eventName) {
        track(eventName, null);
    }

    public void track(String eventName, JSONObject properties) {
        // Each record is logged at once on the calling thread; ThinkingData queues events and
        // uploads them from a background thread.
        report(trackRecord("track", eventName, properties));
    }

    public void track(TDUpdatableEvent event) {
        JSONObject record = trackRecord("track_update", event.eventName, event.properties);
        put(record, "#event_id", event.eventId);
        report(record);
    }

    public void user_set(JSONObject properties) {
        report(record("user_set", properties));
    }

    public void user_unset(String... names) {
        JSONObject properties = new JSONObject();
        for (String name : names) put(properties, name, 0);
        report(record("user_unset", properties));
    }

    public void user_add(JSONObject properties) {
        report(record("user_add", properties));
    }

    public void user_delete() {
        report(record("user_delete", null));
    }

    public void user_append(JSONObject properties) {
        report(record("user_append", properties));
    }

    public void user_uniqAppend(JSONObject properties) {
        report(record("user_uniqAppend", properties));
    }

    public void user_setOnce(JSONObject properties) {
        report(record("user_setOnce", properties));
    }

    /** Properties: super, then dynamic super, then the event's own (later wins), then #duration. */
    private synchronized JSONObject trackRecord(String type, String eventName, JSONObject own) {
        JSONObject properties = new JSONObject();
        merge(properties, superProperties);
        if (dynamicTracker != null) merge(properties, dynamicTracker.getDynamicSuperProperties());
        merge(properties, own);
        Long start = timedEvents.remove(eventName);
        if (start != null) put(properties, "#duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
        JSONObject record = record(type, properties);
        put(record, "#event_name", eventName);
        return record;
    }

    private synchronized JSONObject record(String type, JSONObject properties) {
        JSONObject record = new JSONObject();
        put(record, "#type", type);
        put(record, "#distinct_id", distinctId);
        if (accountId != null) put(record, "#account_id", accountId);
        put(record, "#time", System.currentTimeMillis());
        put(record, "#app_id", config.appId);
        JSONObject copy = new JSONObject();
        merge(copy, properties);
        put(record, "properties", copy);
        return record;
    }

    private static void report(JSONObject record) {
        Log.i("ThinkingAnalytics", record.toString());
    }

    private static void merge(JSONObject into, JSONObject from) {
        if (from == null) return;
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String key = it.next();
            put(into, key, from.opt(key));
        }
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.w("ThinkingAnalytics", "bad property " + key, e);
        }
    }
}
