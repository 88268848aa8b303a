/*
 * Reads the customer and referred-to messages from JSON after the base fields; either key missing
 * throws.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

class UserReferTemplate : Model() {
    var customerMessage = ""
    var refererMessage = ""

    override fun extract(o: JSONObject) {
        super.extract(o)
        customerMessage = o.getString("CustomerMessage")
        refererMessage = o.getString("ReferredToMessage")
    }
}
