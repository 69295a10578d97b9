// Stand-in for ThinkingData's TDUpdatableEvent: an event that updates an earlier one by event id
// (tracked as type "track_update" carrying "#event_id").
package cn.thinkingdata.android;

import org.json.JSONObject;

public class TDUpdatableEvent {
    final String eventName;
    final JSONObject properties;
    final String eventId;

    public TDUpdatableEvent(String eventName, JSONObject properties, String eventId) {
        this.eventName = eventName;
        this.properties = properties;
        this.eventId = eventId;
    }
}
