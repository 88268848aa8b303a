/*
 * Holds one dealer charge rate, read from the capitalized "Rate" key of a JSON object.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject

class DealerCharge : Model {
    var rate: Double = 0.0

    @Throws(JSONException::class)
    constructor()

    @Throws(JSONException::class)
    constructor(`object`: JSONObject) : this() {
        extract(`object`)
    }

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        // getDouble throws JSONException when Rate is missing or cannot be read as a number.
        rate = `object`.getDouble("Rate")
    }
}
