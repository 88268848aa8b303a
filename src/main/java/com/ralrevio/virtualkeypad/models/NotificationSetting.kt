/*
 * Notification setting model that maps a JSON record to its type and its optional zone and custom
 * action numbers, and back again.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject

class NotificationSetting : Model() {
    var id: Int? = null
    var notificationType = ""
    var zoneNumber: Int? = null
    var actionNumber: Int? = null
    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        id = `object`.getInt("id")
        notificationType = `object`.getString("notification_type")
        // An absent or null key gives null. Any other value must already be an Int, or the cast
        // throws ClassCastException, as it does for the string "3".
        zoneNumber = if (`object`.isNull("zone_number")) null else `object`.get("zone_number") as Int
        actionNumber =
            if (`object`.isNull("custom_action_number")) null else `object`["custom_action_number"] as Int
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val result = super.jsonify()
        // Null fields are left out of the output rather than written as JSON null.
        if (id != null) {
            result.put("id", id)
        }
        result.put("notification_type", notificationType)
        if (zoneNumber != null) {
            result.put("zone_number", zoneNumber)
        }
        if (actionNumber != null) {
            result.put("custom_action_number", actionNumber)
        }
        return result
    }
}
