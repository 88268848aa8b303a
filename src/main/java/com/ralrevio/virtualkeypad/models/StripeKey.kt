/*
 * Reads "stripe_key" into key, and getString throws when that field is missing.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

class StripeKey : Model() {
    var key = ""

    override fun extract(j: JSONObject) {
        key = j.getString("stripe_key")
    }
}
