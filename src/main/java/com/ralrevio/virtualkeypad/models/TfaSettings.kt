/*
 * Carries a user's two-factor requirements: extract reads three flags, the delivery type and a
 * number from JSON, jsonify writes the same five keys back, and two derived properties summarise
 * the flags for callers.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

@Suppress("PropertyName")
class TfaSettings : Model() {
    var twoFactorCustomerRequired: Boolean = false
    var twoFactorDealerRequired: Boolean = false
    var twoFactorRequired: Boolean = false
    var twoFactorType: TfaSession.TFA_OPTION = TfaSession.TFA_OPTION.unset
    var twoFactorNumber: String? = null

    val usingTwoFactor: Boolean
        get() {
            return twoFactorRequired || twoFactorCustomerRequired || twoFactorDealerRequired
        }

    /**
     * True only when a customer or dealer rule demands two-factor; twoFactorRequired alone counts
     * for usingTwoFactor but not here.
     */
    val forced2fa: Boolean
        get() {
            return twoFactorCustomerRequired || twoFactorDealerRequired
        }

    override fun extract(json: JSONObject) {
        twoFactorCustomerRequired = parseBool(json, "two_factor_customer_required")
        twoFactorDealerRequired = parseBool(json, "two_factor_dealer_required")
        twoFactorRequired = parseBool(json, "two_factor_required")

        // As in TfaSession, type text that is unknown or absent becomes unset instead of throwing.
        try {
            twoFactorType = TfaSession.TFA_OPTION.valueOf(json.getString("two_factor_type"))
        } catch (e: Exception) {
            twoFactorType = TfaSession.TFA_OPTION.unset
        }

        twoFactorNumber = parseString(json, "two_factor_number")
    }

    override fun jsonify(): JSONObject {
        val info = JSONObject()

        info.put("two_factor_customer_required", twoFactorCustomerRequired)
        info.put("two_factor_dealer_required", twoFactorDealerRequired)
        info.put("two_factor_required", twoFactorRequired)

        // unset is written as an explicit JSON null, so the key is always present.
        if (twoFactorType != TfaSession.TFA_OPTION.unset) {
            info.put("two_factor_type", twoFactorType)
        } else {
            info.put("two_factor_type", JSONObject.NULL)
        }

        info.put("two_factor_number", twoFactorNumber)

        return info
    }
}
