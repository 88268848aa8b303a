/*
 * Reads which central station features a system has enabled, plus the system id, from a GraphQL
 * response; each field stays null when its key is absent.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject

class CentralStationIntegrationFeatures : Model() {
    var emergencyContactsEnabled: Boolean? = null
    var systemId: String? = null
    var systemTestEnabled: Boolean? = null
    override fun extract(o: JSONObject) {
        // Falls back to an empty object when the system wrapper is missing
        var t = JSONObject()
        try {
            t = o.getJSONObject("controlSystemByDatabaseId")
        } catch (e: JSONException) {
        }
        // The id is read at the system level, before descending into the integration object.
        if (t.has("id")) {
            systemId = t.optString("id")
        }
        // If the integration object is missing, t stays at the system level and the flags are
        // looked for there.
        try {
            t = t.getJSONObject("centralStationAutomationIntegration")
        } catch (e: JSONException) {
        }
        if (t.has("systemTestsEnabled")) {
            systemTestEnabled = t.getBoolean("systemTestsEnabled")
        }
        if (t.has("emergencyContactsEnabled")) {
            emergencyContactsEnabled = t.getBoolean("emergencyContactsEnabled")
        }
    }
}
