/*
 * Builds an output record from JSON. name and number are required and throw JSONException when
 * absent. id and panel_id are copied only when present and otherwise stay null.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject

class ControlSystemOutput : Model {
    var name: String = ""
    var number: Int = 0
    var id: Int? = null
    var panelId: Int? = null
    var action: Int? = null

    @Throws(JSONException::class)
    constructor(o: JSONObject) : super() {
        extract(o)
    }

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        name = `object`.getString("name")
        number = `object`.getInt("number")
        // optInt gives 0 when the value is present but not numeric.
        if(`object`.has("id"))
            id = `object`.optInt("id")
        if(`object`.has("panel_id"))
            panelId = `object`.optInt("panel_id")

    }
}
