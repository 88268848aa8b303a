/*
 * Base for arming states. It parses the common arming fields from JSON and leaves the levels,
 * icon, status text, options and the all-armed and all-disarmed checks to subclasses.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject

abstract class ArmedStatus : Model() {

    var armingSystem: String? = null
    var armedMode: String? = null
    var burgAlarm: Boolean = false
    var armedAreas: String? = null
    var legacyId: String? = null
    var panelId: Int = 0

    abstract val levels: String
    abstract val armingIcon: Int
    abstract val armingStatus: Int
    abstract val armingOptions: Array<ArmingOption>

    abstract fun allArmed(): Boolean
    abstract fun allDisarmed(): Boolean

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)

        armingSystem = parseString(`object`, "arming_system")
        armedMode = parseString(`object`, "armed_mode")
        armedAreas = parseString(`object`, "armed_areas")
        // A missing or null armed_areas becomes an empty string, so armedAreas is non-null after
        // extract.
        if (armedAreas == null) armedAreas = ""

        // Without the key, the previous value is kept, which is false by default.
        if (`object`.has("burg_alarm")) {
            burgAlarm = parseBool(`object`.get("burg_alarm"))
        }
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {

        val `object` = super.jsonify()

        // armed_areas, legacyId and panelId are not written back.
        `object`.put("arming_system", armingSystem)
        `object`.put("armed_mode", armedMode)
        `object`.put("burg_alarm", formatBool(burgAlarm))

        return `object`
    }
}
