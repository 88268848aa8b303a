/*
 * Holds an integer x and y that are read from JSON and written back through Model's extract and
 * jsonify, after the base fields.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

class Coordinate() : Model() {
    var x: Int = 0
    var y: Int = 0

    constructor(`object`: JSONObject) : this() {
        extract(`object`)
    }

    override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        // getInt throws when a key is missing or not numeric.
        x = `object`.getInt("x")
        y = `object`.getInt("y")
    }

    override fun jsonify(): JSONObject {
        val json = super.jsonify()
        json.put("x", x)
        json.put("y", y)
        return json
    }
}
