/*
 * A thermostat command: extract needs mode, fan mode and both setpoints at the top level of the
 * JSON and throws if any is missing, while jsonify nests the same four values under a settings
 * object.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

class ThermostatAction : Action() {

    /**
     * Both setpoints start at 0.0 until extract or a caller sets them.
     */
    var setpointCooling: Double = 0.toDouble()
    var setpointHeating: Double = 0.toDouble()
    var mode: String = ""
    var fanMode: String = ""

    override fun extract(json: JSONObject) {
        super.extract(json)
        this.mode = json.getString("mode")
        this.fanMode = json.getString("fan_mode")
        this.setpointCooling = json.getDouble("setpoint_cooling")
        this.setpointHeating = json.getDouble("setpoint_heating")
    }

    override fun jsonify(): JSONObject {
        val j = super.jsonify()
        val settings = JSONObject()
        settings.put("mode", this.mode)
        settings.put("fan_mode", this.fanMode)
        settings.put("setpoint_cooling", this.setpointCooling)
        settings.put("setpoint_heating", this.setpointHeating)
        j.put("settings", settings)
        return j
    }
}
