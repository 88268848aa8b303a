/*
 * Reads the organization id, available credits and enabled flag from JSON, falling back to an
 * empty string, 0 and false for missing keys; a null object keeps those defaults.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

@Suppress("PropertyName")
class UnikeySettings(o: JSONObject?) : Model() {

    var unikeyOrgId = ""
    var availableCredits = 0
    var enabled = false

    init {
        if (o != null) {
            extract(o)
        }
    }

    override fun extract(o: JSONObject) {
        super.extract(o)

        unikeyOrgId = o.optString("unikey_organization_id")
        availableCredits = o.optInt("available_credits")
        enabled = o.optBoolean("enabled")
    }
}
