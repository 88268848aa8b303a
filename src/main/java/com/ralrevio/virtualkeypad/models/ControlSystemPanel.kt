package com.ralrevio.virtualkeypad.models

import org.json.JSONArray
import org.json.JSONObject

class ControlSystemPanel : Model {
    var accountPrefix: Int = 0
    var accountNumber: Int? = null
    var armingSystem = ""
    var hardwareFamily = ""
    var hardwareModel = ""
    var name = ""
    var serialNumber = ""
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
        hardwareFamily = json.getString("hardware_family")
        hardwareModel = json.getString("hardware_model")
        serialNumber = json.getString("serial_number")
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

    override fun validate() {
        // For example, prefix 1 and number 2345 give "1-2345".
        legacyId = "$accountPrefix-$accountNumber"
    }
}
