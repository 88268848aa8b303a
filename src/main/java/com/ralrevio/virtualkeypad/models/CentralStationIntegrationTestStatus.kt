/*
 * Holds when a system's central station test mode expires and reports the whole minutes left. It
 * reads the same nested response shape as the selection options. mutationNames lists the mutations
 * that put a system on test and take it off.
 */
package com.ralrevio.virtualkeypad.models

import org.joda.time.DateTime
import org.joda.time.DateTimeConstants
import org.joda.time.DateTimeZone
import org.json.JSONException
import org.json.JSONObject

class CentralStationIntegrationTestStatus : GqlModel() {
    override val mutationNames = listOf("putSystemOnTest", "takeSystemOffTest")
    var systemTestExpiration: DateTime? = null

    override fun extract(o: JSONObject) {
        var databaseObject = JSONObject()
        try {
            databaseObject = o.getJSONObject("controlSystemByDatabaseId")
        } catch (e: JSONException) {}
        try {
            databaseObject = databaseObject.getJSONObject("centralStationAutomationIntegration")
        } catch (e: JSONException) {}

        // Without this key, the previous expiration is kept unchanged.
        if (databaseObject.has("systemTestExpiresAt")) {
            val expiration = databaseObject.optString("systemTestExpiresAt")
            // A JSON null reads back as the text "null"; it and blank text clear the
            // expiration.
            if (!expiration.isBlank() && expiration != "null") {
                systemTestExpiration = DateTime.parse(expiration).withZone(DateTimeZone.UTC)
            } else {
                systemTestExpiration = null
            }
        }
    }

    fun getTimeRemaining(): Int? {
        systemTestExpiration?.let {
            if (it.isAfterNow) {
                val diff = it.millis - DateTime.now().withZone(DateTimeZone.UTC).millis
                // Integer division drops partial minutes, so 90,000 ms left gives 1. A past or
                // absent expiration gives null, not zero or a negative number.
                return (diff / DateTimeConstants.MILLIS_PER_MINUTE).toInt()
            }
        }
        return null
    }
}
