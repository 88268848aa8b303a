/*
 * Reads an output's number, name, status and type from JSON after the V1Model fields. Only number
 * is required; the text fields default to empty.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

open class Output : V1Model() {
    var number = 0
    var name = ""
    var status = ""
    var type = ""

    override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        name = `object`.optString("name", "")
        number = `object`.getInt("number")
        status = `object`.optString("status", "")
        type = `object`.optString("type", "")
    }
}
