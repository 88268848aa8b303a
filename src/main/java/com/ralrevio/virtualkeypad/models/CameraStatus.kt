/*
 * Parses a camera's pan/tilt position and light flags from JSON.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

class CameraStatus : Model() {
    var pan: Int? = null
    var tilt: Int? = null
    var lit = false
    var hasLight = false
    override fun extract(o: JSONObject) {
        super.extract(o)

        // Position is reported as "pan,tilt", or "error" when unavailable
        var pt = o.getString("pt_position")
        if (pt == "error") {
            pan = null
            tilt = null
            return
        }
        // Trailing empty parts are dropped, so "10," gives one part and clears both axes; "10,20"
        // yields pan 10, tilt 20.
        val separated = pt.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
        if (separated.size < 2) {
            pan = null
            tilt = null
            return
        }
        pan = separated[0].toInt()
        tilt = separated[1].toInt()
        // Reached only when the position parsed; early returns leave the light fields unchanged.
        lit = "on" == o.getString("wl_leds")
        hasLight = "error" != o.getString("wl_leds")
    }
}
