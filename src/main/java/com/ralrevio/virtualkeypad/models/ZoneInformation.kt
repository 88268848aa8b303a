package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.logging.Logger
import org.json.JSONObject

/**
 * Describes a zone on the panel.
 *
 * @property areasList the area list value parsed from the panel, or null if it could not be parsed
 * @property armedAreas which areas this zone belongs to
 * @property chimeSnd gets or sets the type of alarm chime to play when this zone detects an event
 * @property lockdown gets or sets whether this zone is locked down
 * @property number gets or sets the zone number
 * @property trafficCt the raw traffic count flag reported by the panel
 * @property trafficEnabled gets or sets whether traffic counting is enabled for this zone
 * @property wireless whether this zone is a wireless zone
 * @property name gets or sets the label for this zone
 * @property zoneType gets or sets the type of zone for this zone
 */
class ZoneInformation : V1Model() {
    enum class ChimeValue(val textId: Int, val panelValue: Int) {
        OFF(R.string.off, 0),
        DOORBELL(R.string.doorbell, 1),
        DESCEND(R.string.descend, 2),
        ASCEND(R.string.ascend, 3)
    }

    enum class Type(textId: Int, val allowBypass: Boolean, val panelValue: String) {
        BLANK(R.string.blank, true, "--"),
        NT(R.string.night, true, "NT"),
        DY(R.string.day, true, "DY"),
        EX(R.string.exit, true, "EX"),
        FI(R.string.fire, false, "FI"),
        PN(R.string.panic, false, "PN"),
        EM(R.string.emergency, false, "EM"),
        SV(R.string.supervisory, false, "SV"),
        A1(R.string.auxiliary_1, true, "A1"),
        A2(R.string.auxiliary_2, true, "A2"),
        FV(R.string.fire_verify, false, "FV"),
        AR(R.string.arming, false, "AR"),
        CO(R.string.carbon_monoxide, false, "CO"),
        IN(R.string.instant, true, "IN"),
        DB(R.string.doorbell, true, "DB"),
        UNKNOWN(R.string.unknown, false, "");
    }

    var areasList: Int? = null
    private var armedAreas: List<Int>? = null
    var chimeSnd: ChimeValue? = null
    var lockdown: Boolean? = null
    var number: Int = 0
    private var trafficCt: String? = null
    var trafficEnabled = false
    private var wireless: Boolean? = null
    var name: String = ""
    var zoneType: Type = Type.UNKNOWN

    /**
     * {@inheritDoc}
     */
    override fun validate() {
        // Drops spaces and control characters at both ends, the same set String.trim() removes.
        name = name.trim { it <= ' ' }
        // Only an exact "Y" enables counting; null or any other value gives false.
        trafficEnabled = trafficCt == "Y"
    }

    /**
     * {@inheritDoc}
     */
    override fun extract(o: JSONObject) {
        super.extract(o)

        name = o.optString("name")
        number = o.getInt("number")

        // Matches the constant name, not panelValue; anything unmatched or missing becomes
        // UNKNOWN.
        zoneType = try {
            Type.valueOf(o.getString("tipe"))
        } catch (e: Exception) {
            Type.UNKNOWN
        }

        try {
            // A missing area_list gives "", which toInt() rejects, so the error is logged and
            // areasList becomes null.
            areasList = o.optString("area_list").toInt()
        } catch (e: Exception) {
            Logger.log(Logger.Level.ERROR, "APIError", e.message, e)

            areasList = null
        }

        val areasNode = o.optString("armd_areas", null)

        armedAreas = when {
            // Checked first because splitting a blank string yields [""], which toInt() would
            // reject.
            areasNode != null && areasNode.isBlank() -> arrayListOf()
            // "1,3" gives [1, 3]; entries with spaces or non-digits throw NumberFormatException
            // out of extract().
            areasNode != null -> areasNode.split(",").map { it.toInt() }
            else -> null
        }

        trafficCt = o.optString("traffic_ct", null)
        wireless = if (o.has("wireless")) parseBool(o.optString("wireless")) else null

        chimeSnd = if (o.has("chime_snd")) {
            // An unmatched value gives null; a non-numeric one reads as 0 and maps to OFF.
            ChimeValue.values().firstOrNull { it.panelValue == o.optInt("chime_snd") }
        } else {
            null
        }

        // Unlike wireless and chimeSnd, an absent key keeps the previous value instead of
        // resetting to null.
        if (o.has("lockdown")) {
            lockdown = parseBool(o.optString("lockdown"))
        }

        // Runs last so trafficEnabled reflects the newly read trafficCt.
        validate()
    }

    /**
     * {@inheritDoc}
     */
    override fun jsonify(): JSONObject {
        val result = super.jsonify()
        val zoneNode = JSONObject()

        if (name.isNotBlank())
            zoneNode.put("name", name)

        if (number != 0)
            // Zero-padded to three digits, e.g. 7 becomes "007"; number 0 is left out.
            zoneNode.put("number", number.toString().padStart(3, '0'))

        if (zoneType != Type.UNKNOWN)
            zoneNode.put("tipe", zoneType.panelValue)

        armedAreas?.apply {
            // [1, 3] is written as "1,3"; an empty list writes "".
            zoneNode.put("armd_areas", joinToString(","))
        }

        if (null != trafficCt)
            // Written only when the panel reported traffic_ct, but the value comes from
            // trafficEnabled.
            zoneNode.put("traffic_ct", formatBool(trafficEnabled))

        wireless?.apply {
            zoneNode.put("wireless", formatBool(wireless!!))
        }

        chimeSnd?.apply {
            zoneNode.put("chime_snd", panelValue.toString())
        }

        lockdown?.apply {
            zoneNode.put("lockdown", formatBool(lockdown!!))
        }

        // Zone fields are nested under "zone_information" rather than placed at the top level.
        result.put("zone_information", zoneNode)

        return result
    }
}
