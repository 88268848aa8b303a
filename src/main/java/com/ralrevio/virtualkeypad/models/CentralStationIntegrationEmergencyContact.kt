/*
 * Models one emergency contact read from a GraphQL response, with a copy constructor for editing
 * and equals for telling an edited copy from its source. Identity comes from the server id when
 * present, otherwise from a UUID made per instance; jsonify nests the authority's own JSON.
 */
package com.ralrevio.virtualkeypad.models

import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

class CentralStationIntegrationEmergencyContact : Model {
    /**
     * Fallback identity for contacts with no server id; each new instance, including each copy,
     * gets a different one.
     */
    val uuidString = UUID.randomUUID().toString()
    var isHeader = false
    var gqlID: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var verbalPasscode: String? = null
    var phoneNumber: String? = null
    var email: String? = null
    var phoneType: String? = null
    var relationship: String? = null
    var contactBeforeDispatch: Boolean? = null
    /**
     * Nulls become empty text and the space is always kept, so firstName "Ann" with a null last
     * name gives "Ann ".
     */
    val fullName: String
        get() {
            val builder = StringBuilder()
            builder.append(firstName ?: "")
            builder.append(" ")
            builder.append(lastName ?: "")
            return builder.toString()
        }
    /**
     * Header rows and contacts missing either name, or whose name is only whitespace, do not
     * count.
     */
    val isRealContact: Boolean
        get() = !isHeader && !firstName.isNullOrBlank() && !lastName.isNullOrBlank()
    var authority: CentralStationIntegrationAuthority? = null
    val id: String
        get() = if (gqlID != null) gqlID!! else uuidString

    internal constructor()
    internal constructor(old: CentralStationIntegrationEmergencyContact) {
        isHeader = old.isHeader
        // Copies old.id, so a copy of a contact that had only a UUID keeps that UUID rather than
        // its own new one.
        gqlID = if (old.gqlID != null) old.gqlID else old.id
        firstName = old.firstName
        lastName = old.lastName
        verbalPasscode = old.verbalPasscode
        phoneNumber = old.phoneNumber
        email = old.email
        phoneType = old.phoneType
        relationship = old.relationship
        contactBeforeDispatch = old.contactBeforeDispatch
        authority = old.authority
    }

    internal constructor(o: JSONObject) {
        extract(o)
    }

    /**
     * Compares every field but isHeader; when both gqlIDs are null, id falls back to each
     * instance's UUID, so two distinct contacts without server ids never compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is CentralStationIntegrationEmergencyContact) {
            return false
        }
        val old = other
        if (gqlID != old.gqlID) {
            return false
        }
        if (id != old.id) {
            return false
        }
        if (firstName != old.firstName) {
            return false
        }
        if (lastName != old.lastName) {
            return false
        }
        if (verbalPasscode != old.verbalPasscode) {
            return false
        }
        if (phoneNumber != old.phoneNumber) {
            return false
        }
        if (email != old.email) {
            return false
        }
        if (phoneType != old.phoneType) {
            return false
        }
        if (relationship != old.relationship) {
            return false
        }
        if (contactBeforeDispatch != old.contactBeforeDispatch) {
            return false
        }
        return if (authority != old.authority) {
            false
        } else true
    }

    /**
     * Sums the name hashes only; equal objects share names and so share a hash.
     */
    override fun hashCode(): Int {
        var result = if (firstName != null) firstName.hashCode() else 0
        result += if (lastName != null) lastName.hashCode() else 0
        return result
    }

    override fun extract(o: JSONObject) {
        super.extract(o)
        // optString returns an empty string for missing keys, so after extract these fields are
        // non-null and id uses gqlID instead of the UUID.
        gqlID = o.optString("id")
        firstName = o.optString("firstName")
        lastName = o.optString("lastName")
        verbalPasscode = o.optString("verbalPasscode")
        phoneNumber = o.optString("phoneNumber")
        email = o.optString("emailAddress")
        phoneType = o.optString("phoneType")
        relationship = o.optString("relationship")
        contactBeforeDispatch = o.optBoolean("shouldContactBeforeDispatch", false)
        if (o.has("authorityLevel")) {
            // An authorityLevel that is not an object is ignored, leaving authority as it was.
            try {
                val authority = o.getJSONObject("authorityLevel")
                this.authority = CentralStationIntegrationAuthority(authority)
            } catch (e: JSONException) {
            }
        }
    }

    /**
     * gqlID and isHeader are not written; each other field is written only when non-null.
     */
    override fun jsonify(): JSONObject {
        val o = super.jsonify()
        if (firstName != null) {
            o.put("firstName", firstName)
        }
        if (lastName != null) {
            o.put("lastName", lastName)
        }
        if (verbalPasscode != null) {
            o.put("verbalPasscode", verbalPasscode)
        }
        if (phoneNumber != null) {
            o.put("phoneNumber", phoneNumber)
        }
        if (email != null) {
            o.put("emailAddress", email)
        }
        if (phoneType != null) {
            o.put("phoneType", phoneType)
        }
        if (relationship != null) {
            o.put("relationship", relationship)
        }
        if (contactBeforeDispatch != null) {
            o.put("shouldContactBeforeDispatch", contactBeforeDispatch)
        }
        if (authority != null) {
            o.put("authorityLevel", authority!!.jsonify())
        }
        return o
    }
}
