/*
 * Holds a two-factor sign-in session read from JSON: extract fills the identifiers, token and logo
 * URLs and picks the delivery type, while fullEmailAddress and fromUpdate are left for callers to
 * set.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

class TfaSession : Model() {
    var uuid: String? = null
    var address: String? = null
    var type: TFA_OPTION = TFA_OPTION.unset
    var fullEmailAddress: String? = null
    var token: String? = null
    var lightLogoUrl: String? = null
    var darkLogoUrl: String? = null

    var fromUpdate: Boolean = false

    enum class TFA_OPTION(val value: String) {
        sms("sms"),
        email("email"),
        unset("")
    }

    override fun extract(json: JSONObject) {
        uuid = parseString(json, "uuid")
        address = parseString(json, "address")
        token = parseString(json, "token")
        lightLogoUrl = parseString(json, "light_mode_logo")
        darkLogoUrl = parseString(json, "dark_mode_logo")

        // valueOf needs an exact constant name, so a missing key or any other text falls back to
        // unset.
        try {
            type = TFA_OPTION.valueOf(json.getString("two_factor_type"))
        } catch (e: Exception) {
            type = TFA_OPTION.unset
        }
    }
}
