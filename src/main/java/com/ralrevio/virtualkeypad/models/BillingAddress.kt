/*
 * Holds the name on a billing address; extract requires both keys, as getString throws
 * JSONException when either is absent.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

class BillingAddress : Model {
    var firstName = ""
    var lastName = ""
    internal constructor()
    internal constructor(o: JSONObject) : this() {
        extract(o)
    }

    override fun extract(o: JSONObject) {
        firstName = o.getString("first_name")
        lastName = o.getString("last_name")
    }
}
