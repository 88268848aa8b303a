/*
 * Holds the doorbell speaker volume and its allowed range, parsed from JSON. It has the same
 * structure as the microphone settings. jsonify sends only Volume.
 */
package com.ralrevio.virtualkeypad.models.HikvisionDoorbell

import com.ralrevio.virtualkeypad.models.Model

import org.json.JSONObject

class HikDoorbellSpeakerSettings : Model()
{
    var volume: Int = 0
    var options: VolumeOptions

    init
    {
        options = VolumeOptions()
    }

    /**
     * A null Volume becomes 0. A missing VolumeOptions object throws after volume has changed, and
     * options then keeps its previous value.
     */
    override fun extract(o: JSONObject)
    {
        volume = parseInt(o, "Volume") ?: 0
        val volumeOptions = VolumeOptions()
        volumeOptions.extract(o.getJSONObject("VolumeOptions"))
        options = volumeOptions
    }

    override fun jsonify(): JSONObject
    {
        val json = JSONObject()
        json.put("Volume", volume)
        return json
    }

    /**
     * max, min and default each fall back to 0 when parseInt yields null.
     */
    class VolumeOptions : Model()
    {
        var max = 0
        var min = 0
        var default = 0

        override fun extract(o: JSONObject)
        {
            max = parseInt(o, "max") ?: 0
            min = parseInt(o, "min") ?: 0
            default = parseInt(o, "default") ?: 0
        }

        override fun jsonify(): JSONObject
        {
            val json = JSONObject()
            json.put("max", max)
            json.put("min", min)
            json.put("default", default)
            return json
        }
    }
}
