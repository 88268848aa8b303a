/*
 * Maps a credential record between JSON and fields: the constructor runs extract when given an
 * object, extract requires the id and token and reads the redeemer and installer details as
 * optional, and jsonify writes every field back under the same keys.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

@Suppress("PropertyName")
class UnikeyCredential(o: JSONObject?) : Model() {

    var unikeyId: String? = null
    var token: String? = null

    var tokenRedeemerFirstName: String? = null
    var tokenRedeemerLastName: String? = null
    var tokenRedeemedAt: String? = null
    var tokenRedeemerId: Int? = null
    var tokenRedeemerEmail: String? = null
    var tokenRedeemerApp: String? = null

    var installer: String? = null

    /**
     * Runs after the property initializers above it, so extracted values are not reset to null; a
     * null object leaves every field null.
     */
    init {
        if (o != null) {
            extract(o)
        }
    }

    override fun extract(o: JSONObject) {
        super.extract(o)

        // getString throws if either key is missing.
        unikeyId = o.getString("unikey_credential_id")
        token = o.getString("token")

        tokenRedeemerFirstName = o.optString("token_redeemer_first_name")
        // A JSON null read through optString comes back as the text "null", so it is turned into a
        // real null; a missing key stays an empty string.
        if (tokenRedeemerFirstName == "null") {
            tokenRedeemerFirstName = null
        }

        tokenRedeemerLastName = o.optString("token_redeemer_last_name")
        if (tokenRedeemerLastName == "null") {
            tokenRedeemerLastName = null
        }

        tokenRedeemedAt = o.optString("token_redeemed_at")
        if (tokenRedeemedAt == "null") {
            tokenRedeemedAt = null
        }

        tokenRedeemerId = o.optInt("token_redeemer_id")
        // optInt returns 0 when the key is missing or not numeric, so a zero or negative id counts
        // as absent.
        if ((tokenRedeemerId ?: 0) <= 0) {
            tokenRedeemerId = null
        }

        tokenRedeemerEmail = o.optString("token_redeemer_email_address")
        if (tokenRedeemerEmail == "null") {
            tokenRedeemerEmail = null
        }

        tokenRedeemerApp = o.optString("token_redeemer_app_id")
        if (tokenRedeemerApp == "null") {
            tokenRedeemerApp = null
        }

        installer = o.optString("installer")
        if (installer == "null") {
            installer = null
        }
    }

    override fun jsonify(): JSONObject {
        val j = JSONObject()

        j.put("unikey_credential_id", unikeyId)
        j.put("token", token)

        j.put("token_redeemer_first_name", tokenRedeemerFirstName)
        j.put("token_redeemer_last_name", tokenRedeemerLastName)
        j.put("token_redeemed_at", tokenRedeemedAt)
        j.put("token_redeemer_id", tokenRedeemerId)
        j.put("token_redeemer_email_address", tokenRedeemerEmail)
        j.put("token_redeemer_app_id", tokenRedeemerApp)

        j.put("installer", installer)

        return j
    }
}
