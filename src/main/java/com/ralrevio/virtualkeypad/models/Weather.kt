/*
 * Reads a city, a state and both Celsius and Fahrenheit temperatures from JSON, with absent
 * temperatures left at 0.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

class Weather : Model() {
    var city: String? = ""
    var state: String? = ""
    var temperatureC = 0
    var temperatureF = 0

    override fun extract(json: JSONObject) {
        super.extract(json)
        this.city = parseString(json, "city")
        this.state = parseString(json, "state")
        this.temperatureC = json.optInt("temperature_c")
        this.temperatureF = json.optInt("temperature_f")
    }
}
