/*
 * Holds motion-detection settings parsed from JSON: whether detection is on, the sensitivity with
 * its allowed range, and a grid of cells stored as one string. extract and jsonify use the same
 * keys, so a parsed object can be written back.
 */
package com.ralrevio.virtualkeypad.models.HikvisionDoorbell

import com.ralrevio.virtualkeypad.models.Model

import org.json.JSONObject

class HikvisionDoorbellMotionInfo : Model()
{
    var sensitivityOptions: SensitivityLevelOptions? = null
    var enabled: Boolean? = false
    var numColumns: Int? = 0
    var gridMatrix: Array<String> = arrayOf()
    var numRows: Int? = 0
    var sensitivity: Int? = 0

    /**
     * The scalar fields become null when the parse helpers return null. SensitivityLevelOptions is
     * required, and getJSONObject throws if it is absent.
     */
    override fun extract(o: JSONObject)
    {
        enabled = parseBool(o, "Enabled")
        // Splitting on the empty string gives an empty entry at each end plus one entry per
        // character. The blank filter drops the empty ends and any whitespace characters. For
        // example, "101" becomes ["1","0","1"], and jsonify joins it back to "101".
        gridMatrix = parseString(o, "GridMap")?.split("")?.filter{it.isNotBlank()}?.toTypedArray() ?: arrayOf()
        numColumns = parseInt(o, "NumColumns")
        numRows = parseInt(o, "NumRows")
        sensitivity = parseInt(o, "SensitivityLevel")
        val sensitivityLevelOptions: SensitivityLevelOptions = SensitivityLevelOptions()
        sensitivityLevelOptions.extract(o.getJSONObject("SensitivityLevelOptions"))
        sensitivityOptions = sensitivityLevelOptions
    }

    override fun jsonify(): JSONObject
    {
        val json = JSONObject()
        // Any null value here, including sensitivityOptions before extract, makes org.json drop
        // that key instead of writing it.
        json.put("Enabled", enabled)
        json.put("GridMap", gridMatrix.joinToString(""))
        json.put("NumColumns", numColumns)
        json.put("NumRows", numRows)
        json.put("SensitivityLevel", sensitivity)
        json.put("SensitivityLevelOptions", sensitivityOptions?.jsonify())
        return json
    }

    /**
     * Allowed range for SensitivityLevel. Each bound falls back to 0 when parseInt yields null.
     */
    class SensitivityLevelOptions : Model()
    {
        var max = 0
        var min = 0
        var step = 0

        override fun extract(o: JSONObject)
        {
            max = parseInt(o, "max") ?: 0
            min = parseInt(o, "min") ?: 0
            step = parseInt(o, "step") ?: 0
        }

        override fun jsonify(): JSONObject
        {
            val json = JSONObject()
            json.put("max", max)
            json.put("min", min)
            json.put("step", step)
            return json
        }
    }
}
