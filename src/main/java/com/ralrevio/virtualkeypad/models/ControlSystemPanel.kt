package com.ralrevio.virtualkeypad.models

import org.apache.commons.lang3.Range
import org.json.JSONArray
import org.json.JSONObject

class ControlSystemPanel : Model {
    var accountPrefix: Int = 0
    var accountNumber: Int? = null
    var armingSystem = ""
    var hardwareFamily: Family? = null
    var hardwareModel = ""
    var name = ""
    var serialNumber = ""
    var softwareVersion: String? = null
    var sensorActivityZones: Array<ControlSystemZone> = arrayOf()
    var trackedOutputs: Map<Int, ControlSystemOutput> = HashMap()

    var legacyId = ""

    constructor()

    /**
     * legacyId is only set by validate(), so a panel built with the empty constructor keeps ""
     * until validate() runs.
     */
    constructor(json: JSONObject) {
        extract(json)
        validate()
    }

    override fun extract(json: JSONObject) {
        super.extract(json)

        accountPrefix = json.getInt("account_prefix")
        // getInt throws JSONException when the key is missing or not numeric, so this path never
        // leaves accountNumber null.
        accountNumber = json.getInt("account_number")
        armingSystem = json.getString("arming_system")
        // A family this app does not know stays null.
        hardwareFamily = json.getString("hardware_family").let { f -> Family.values().firstOrNull { it.name == f } }
        hardwareModel = json.getString("hardware_model")
        serialNumber = json.getString("serial_number")
        // Optional; a missing or null software_version stays null.
        softwareVersion = parseString(json, "software_version")
        name = json.getString("name")

        val jsonSensorActivityZones = json.getJSONArray("sensor_activity_zones")
        sensorActivityZones = Array(jsonSensorActivityZones.length()) { i ->
            ControlSystemZone(jsonSensorActivityZones.getJSONObject(i))
        }

        // Null entries in tracked_outputs are skipped; outputs are keyed by their number.
        val jsonTrackedOutputs: JSONArray = json.getJSONArray("tracked_outputs")
        val trackedOutputs = HashMap<Int, ControlSystemOutput>()
        this.trackedOutputs = trackedOutputs
        for (x in (0 until jsonTrackedOutputs.length())
            .filter { !jsonTrackedOutputs.isNull(it) }
            .map { ControlSystemOutput(jsonTrackedOutputs.getJSONObject(it)) })
            // put overwrites, so a repeated output number keeps the last entry in the array.
            trackedOutputs.put(x.number, x)
    }

    /**
     * ECP keypads may use user 2 from software version 194 on, the newer takeover firmware that
     * UserCodesManager also checks; a missing or non-numeric version counts as 0.
     */
    fun allowECPUserTwo(): Boolean = (softwareVersion?.toIntOrNull() ?: 0) >= 194

    override fun validate() {
        // For example, prefix 1 and number 2345 give "1-2345".
        legacyId = "$accountPrefix-$accountNumber"
    }

    /**
     * Panel families: the user code lengths each accepts, how many profiles a user may hold, and
     * whether a user code must be entered before the system is used.
     */
    enum class Family(
        val codeRange: Range<Int>,
        val profileLimit: Int,
        val supportsProfile: Boolean,
        val supportsAuthentication: Boolean
    ) {
        XT30(Range.between(4, 4), 0, false, true),
        XR550(Range.between(4, 6), 4, true, true),
        X001(Range.between(4, 6), 4, true, true),
        VIDEO_ONLY(Range.between(4, 4), 0, false, false)
    }
}
