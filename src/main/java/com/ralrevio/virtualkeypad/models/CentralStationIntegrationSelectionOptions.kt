/*
 * Reads the relationship names, phone types and authority levels offered for a central station
 * integration from a response. It first unwraps controlSystemByDatabaseId and then
 * centralStationAutomationIntegration when they are present. Each list is replaced only when its
 * key is found.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject

class CentralStationIntegrationSelectionOptions : Model() {
    var relationships: Array<String> = arrayOf()
    var phoneTypes: Array<String> = arrayOf()
    var authorities: Array<CentralStationIntegrationAuthority> = arrayOf()

    override fun extract(o: JSONObject) {
        // Each unwrap step is optional. A missing outer key leaves this object empty, so no list
        // changes. A missing inner key means the lists are read from the outer object instead.
        var databaseObject = JSONObject()
        try {
            databaseObject = o.getJSONObject("controlSystemByDatabaseId")
        } catch (e: JSONException) {
        }
        try {
            databaseObject = databaseObject.getJSONObject("centralStationAutomationIntegration")
        } catch (e: JSONException) {
        }

        if (databaseObject.has("relationships")) {
            val array = databaseObject.getJSONArray("relationships")
            relationships = Array(array.length()) {
                array.getString(it)
            }
        }

        if (databaseObject.has("phoneTypes")) {
            val array = databaseObject.getJSONArray("phoneTypes")
            phoneTypes = Array(array.length()) {
                array.getString(it)
            }
        }

        if (databaseObject.has("authorityLevels")) {
            val array = databaseObject.getJSONArray("authorityLevels")
            authorities = Array(array.length()) {
                CentralStationIntegrationAuthority(array.getJSONObject(it))
            }
        }
    }
}
