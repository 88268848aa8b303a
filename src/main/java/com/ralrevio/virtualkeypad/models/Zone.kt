package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

/**
 * Simple class describing a single zone's properties.
 *
 * @constructor Creates a new zone by parsing its properties from the provided JSON object.
 *
 * @property number the zone number
 * @property name the zone name
 */
class Zone(o: JSONObject) : Model() {
    var number: Int = 0
    var name: String = ""

    /**
     * Must stay below the property declarations: initializers run in textual order, so defaults
     * placed after this block would overwrite the parsed values.
     */
    init {
        extract(o)
    }

    /**
     * {@inheritDoc}
     */
    override fun extract(o: JSONObject) {
        super.extract(o)

        // A missing number or name throws JSONException out of the constructor.
        number = o.getInt("number")
        name = o.getString("name")
    }

    /**
     * {@inheritDoc}
     */
    override fun jsonify(): JSONObject {
        val result = super.jsonify()

        result.put("number", number)
        result.put("name", name)

        return result
    }
}
