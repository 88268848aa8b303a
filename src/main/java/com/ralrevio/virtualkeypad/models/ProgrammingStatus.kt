/*
 * Holds one panel's programming job state, read from a JSON payload with PascalCase keys: the job
 * status, a message, the next attempt time, a source, and one flag for each programming section.
 * extract is the only way the fields get filled. Every key is read with a required getter, so any
 * missing key throws JSONException.
 */
package com.ralrevio.virtualkeypad.models

import org.joda.time.DateTime
import org.json.JSONException
import org.json.JSONObject

class ProgrammingStatus : Model() {
    var panelId = 0

    var status: Status = Status.NEW
    var message: String = ""
    /**
     * Holds the time of construction until extract replaces it.
     */
    var nextAttempt = DateTime()
    var source = ""

    var easyConnect = false

    var directCell = false
    var accountNumber = false
    var appKey = false
    var remoteKey = false
    var communication = false
    var remoteOptions = false
    var outputInformation = false
    var systemOptions = false
    var systemReports = false
    var zones = false
    var devices = false

    @Throws(JSONException::class)
    override fun extract(jsonObject: JSONObject) {
        panelId = jsonObject.getInt("PanelId")
        // The text is uppercased before valueOf, so "Running" maps to RUNNING; text that matches
        // no constant throws IllegalArgumentException, not JSONException.
        status = Status.valueOf(jsonObject.getString("Status").uppercase())
        message = jsonObject.getString("Message")
        // Joda parses the string as an ISO 8601 date-time and throws IllegalArgumentException if
        // it cannot.
        nextAttempt = DateTime(jsonObject.getString("NextAttempt"))
        source = jsonObject.getString("Source")

        easyConnect = jsonObject.getBoolean("EasyConnect")
        directCell = jsonObject.getBoolean("DirectCell")
        accountNumber = jsonObject.getBoolean("AccountNumber")
        appKey = jsonObject.getBoolean("AppKey")
        remoteKey = jsonObject.getBoolean("RemoteKey")
        communication = jsonObject.getBoolean("Communication")
        remoteOptions = jsonObject.getBoolean("RemoteOptions")
        outputInformation = jsonObject.getBoolean("OutputInformation")
        systemOptions = jsonObject.getBoolean("SystemOptions")
        systemReports = jsonObject.getBoolean("SystemReports")
        zones = jsonObject.getBoolean("Zones")
        devices = jsonObject.getBoolean("Devices")
    }

    enum class Status {
        NEW,
        SCHEDULED,
        RUNNING,
        RETRY,
        FAIL,
        COMPLETE
    }
}
