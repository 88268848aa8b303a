/*
 * Converts a saved event notification to and from JSON, with its id, site, panel and label, and
 * leaves the notification settings to EventNotificationData.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject

class EventNotificationDetail : Model() {

    var id: Int = 0
    var siteId: Int = 0
    var panelId: Int = 0
    var label: String? = null
    var eventNotificationData: EventNotificationData = EventNotificationData()

    @Throws(JSONException::class)
    override fun extract(o: JSONObject) {
        // id, label and event_notification_data throw JSONException when missing; site_id and
        // panel_id default to 0.
        id = o.getInt("id")
        siteId = o.optInt("site_id")
        label = o.getString("event_notification_label")
        panelId = o.optInt("panel_id")
        eventNotificationData = EventNotificationData(o.getJSONObject("event_notification_data"))
    }

    override fun jsonify(): JSONObject {
        // This local is the object nested under event_notification_detail;
        // this.eventNotificationData below is the property.
        val eventNotificationData = JSONObject()
        val main = super.jsonify()
        main.put("event_notification_detail", eventNotificationData)

        // Ids are written only when positive, so a detail with id 0 omits id.
        if (id > 0) {
            eventNotificationData.put("id", id)
        }

        if (siteId > 0) {
            eventNotificationData.put("site_id", siteId)
        }

        if (panelId > 0) {
            eventNotificationData.put("panel_id", panelId)
        }

        eventNotificationData.put("event_notification_label", label)
        eventNotificationData.put("event_notification_data", this.eventNotificationData.jsonify())

        return main
    }
}
