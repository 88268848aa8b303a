/*
 * Base model for a user code. Subclasses supply oldTemporary and isEqual, while this class parses
 * and writes the shared fields and filters codes for search. Whether active is read or written
 * depends on the current system's inactiveUser capability at the moment extract or jsonify runs.
 */
package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.CredentialsManager
import com.ralrevio.virtualkeypad.managers.SystemOptionsManager

import org.json.JSONObject

abstract class UserCode : Model() {
    var number: String? = ""
    var name = ""
    var code: String? = null
    var credentialId: Int? = null
    var doDelete = false
    var sendToLocks = false
    var mobileCredentialJSON: JSONObject? = null
    var invalidEventId: Long = -1
    var invalidEventPanelId: Int = -1
    var isFromInvalid: Boolean = false
    var active: Boolean? = null

    open val credential: Credential?
        get() = CredentialsManager.credentials[credentialId]


    /**
     * A null credentialId counts as 0, so a code with no credential id, or one of 0 or less, is
     * new; credentialId 12 is not.
     */
    val isNew: Boolean
        get() {
            val credId = this.credentialId ?: 0
            return credId <= 0
        }

    abstract fun oldTemporary(): Boolean

    abstract fun isEqual(oldCode: UserCode): Boolean

    override fun match(term: String): Boolean {
        if (!name.contains(term, true)) {
            return false
        } else {
            // On ECP keypads a name match also needs a number of 3 or more: number "2" or null
            // gives false, and a non-numeric number throws NumberFormatException.
            when (SystemOptionsManager.keypadType) {
                SystemOptionsManager.KEYPAD_TYPE.ECP -> {
                    return (number?.toInt() ?: 0) >= 3
                }
                else -> {
                    return true
                }
            }
        }
    }

    override fun extract(`object`: JSONObject) {
        super.extract(`object`)

        number = parseString(`object`, "number")
        name = `object`.optString("name", "")
        // code keeps its prior value when the key is absent; sendToLocks is true only for the
        // exact string "Y".
        if (`object`.has("code")) code = parseString(`object`, "code")
        sendToLocks = "Y" == `object`.opt("snd_to_lks")
        credentialId = parseInt(`object`, "credential_id")

        if (ControlSystemsManager.currentSystem?.capabilities?.inactiveUser == true) {
            active = `object`.optString("active") == "Y"
        }
    }


    override fun jsonify(): JSONObject {
        val o = super.jsonify()
        o.put("number", number)
        o.put("name", name)
        if (code?.toLongOrNull() != null) { // only add codes that are numeric
            o.put("code", code)
        }
        o.put("snd_to_lks", if (sendToLocks) "Y" else "N")

        if (credentialId != null) {
            o.put("credential_id", credentialId)
        }

        if (ControlSystemsManager.currentSystem?.capabilities?.inactiveUser == true) {
            // A null active is written as "N", the same as false.
            o.put("active", if (active == true) "Y" else "N")
        }

        return o
    }
}
