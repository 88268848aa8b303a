/*
 * Holds a payment server's status and error text. The no-argument constructor leaves both empty,
 * and the JSON constructor requires both keys.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

class PayServerResponse : Model {
    var status: String = ""
    var error: String = ""

    constructor()

    constructor(`object`: JSONObject) {
        extract(`object`)
    }

    override fun extract(`object`: JSONObject) {
        status = `object`.getString("status")
        error = `object`.getString("error")
    }
}
