package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import org.apache.commons.lang3.text.StrSubstitutor
import org.json.JSONObject

open class ZoneStatus : Model() {
    enum class State(val textId: Int, val iconId: Int, val colorId: Int) {
        O(R.string.open, R.string.dmpicon_alert, R.color.warning),
        M(R.string.missing, R.string.dmpicon_circle_cancel, R.color.error),
        L(R.string.low_battery, R.string.dmpicon_battery_25, R.color.warning),
        X(R.string.bypassed, R.string.dmpicon_radial_ban, R.color.error),
        N(R.string.normal, R.string.dmpicon_switch2, R.color.green),
        S(R.string.isShort, R.string.dmpicon_cancel, R.color.warning),
        UNKNOWN(R.string.unknown, R.string.dmpicon_alert, R.color.gray)
    }

    var status: State = State.UNKNOWN
    var number: Int = 0

    /**
     * Gets or sets the name of the zone.
     *
     * @return the name of this zone
     */
    var name: String = ""
        get() {
            // Whitespace-only names count as blank and fall back to the generated name.
            if (!field.isBlank())
                return field

            val zoneNameTemplate = VirtualKeypadApplication.instance.getString(R.string.zone_name)
            // The zone_name resource is filled from the "number" key, so its placeholder must use
            // that name.
            val zoneNameValues = hashMapOf("number" to number.toString())
            val zoneNameSubstitutor = StrSubstitutor(zoneNameValues)

            return zoneNameSubstitutor.replace(zoneNameTemplate)
        }

    /**
     * {@inheritDoc}
     */
    override fun extract(o: JSONObject) {
        super.extract(o)

        number = o.getInt("number")
        // optString yields "" when absent, which the getter replaces with the generated name.
        name = o.optString("name")

        status = try {
            // Matches the single-letter constant name case-sensitively; any other value becomes
            // UNKNOWN.
            State.valueOf(o.getString("status"))
        } catch (e: Exception) {
            State.UNKNOWN
        }
    }

    /**
     * Gets whether the zone is currently bypassed.
     *
     * @return true if the zone is currently bypassed
     */
    val isBypassed: Boolean
        get() {
            return status === State.X
        }

    /**
     * Gets whether the zone is currently listed as open, missing or short.
     *
     * @return true if the zone is currently open, missing or short
     */
    val isTroubled: Boolean
        get() {
            return status === State.O || status === State.M || status === State.S
        }
}
