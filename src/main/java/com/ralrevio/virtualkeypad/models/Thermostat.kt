/*
 * Models a Z-Wave thermostat whose auto setpoint is kept as the midpoint of the heating and
 * cooling setpoints. The setters clamp their input and then either recompute that midpoint or
 * derive both setpoints from it. extract adds device state and optional weather to the base
 * fields, and jsonify writes the state back without the weather.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

@Suppress("PropertyName")
class Thermostat : ZWaveDevice() {

    var currentTemperature: Double = 0.0
    var setpointAuto: Double = 0.0
    var setpointCooling: Double = 0.0
    var setpointHeating: Double = 0.0
    var fanMode: String = FanMode.AUTO.name
    var mode: String = Mode.OFF.name
    var weather: Weather = Weather()

    enum class Mode {
        COOL,
        HEAT,
        AUTO,
        OFF
    }

    enum class FanMode {
        AUTO,
        ON
    }

    fun setHeat(heat: Double) {
        // Clamped to 1..99, so 120 becomes 99, before the midpoint is recomputed.
        setpointHeating = Math.min(Math.max(1.0, heat), 99.0)
        updateAuto()
    }

    fun setCool(cool: Double) {
        setpointCooling = Math.min(Math.max(1.0, cool), 99.0)
        updateAuto()
    }

    fun setAuto(auto: Double) {
        // Clamped to 3..97 so that the derived setpoints stay within 1..99: an input of 100 gives
        // auto 97, heating 95 and cooling 99.
        val limit = Math.min(Math.max(3.0, auto), 97.0)
        setpointAuto = limit
        setpointHeating = limit - 2
        setpointCooling = limit + 2
    }

    internal fun updateAuto() {
        // Heating 68 and cooling 74 give 71.
        setpointAuto = (setpointCooling + setpointHeating) / 2
    }

    override fun validate() {
        updateAuto()
    }

    override fun extract(json: JSONObject) {
        super.extract(json)

        // optDouble yields NaN for a missing key, and optString yields an empty string.
        currentTemperature = json.optDouble("current_temperature")
        fanMode = json.optString("fan_mode")
        mode = json.optString("mode")
        setpointCooling = json.optDouble("setpoint_cooling")
        setpointHeating = json.optDouble("setpoint_heating")
        updateAuto()

        val weatherJson = json.optJSONObject("current_weather")
        if (weatherJson != null) {
            weather = Weather()
            weather.extract(weatherJson)
        }
    }

    override fun jsonify(): JSONObject {
        val json = super.jsonify()
        json.put("current_temperature", currentTemperature)
        json.put("fan_mode", fanMode)
        json.put("mode", mode)
        json.put("setpoint_auto", setpointAuto)
        json.put("setpoint_cooling", setpointCooling)
        json.put("setpoint_heating", setpointHeating)
        return json
    }
}
