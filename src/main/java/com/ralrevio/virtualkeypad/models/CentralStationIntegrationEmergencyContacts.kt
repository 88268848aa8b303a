/*
 * Reads a system's emergency contacts and contact-before-dispatch support from a GraphQL response,
 * and turns the list back into JSON or the text of a GraphQL contacts argument. extract walks down
 * two optional wrapper objects and replaces contactsList only when the response carries a list.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CentralStationIntegrationEmergencyContacts : GqlModel() {
    var supportsContactBeforeDispatch: Boolean? = null
    var contactsList: List<CentralStationIntegrationEmergencyContact> = ArrayList()
    val maxContacts = 5
    override val mutationNames: List<String> = listOf("updateEmergencyContacts")

    override fun extract(o: JSONObject) {
        // Falls back to an empty object when the system wrapper is missing
        var t = JSONObject()
        try {
            t = o.getJSONObject("controlSystemByDatabaseId")
        } catch (e: JSONException) {
        }
        // If the first wrapper was missing this runs on the empty object and fails too, so the
        // keys below are looked for on whichever level was reached.
        try {
            t = t.getJSONObject("centralStationAutomationIntegration")
        } catch (e: JSONException) {
        }
        if (t.has("supportsContactBeforeDispatch")) {
            supportsContactBeforeDispatch = t.optBoolean("supportsContactBeforeDispatch")
        }
        // Without the key the previous contactsList is kept rather than cleared.
        if (t.has("emergencyContacts")) {
            val contacts = t.getJSONArray("emergencyContacts")
            val length = contacts.length()
            val list = ArrayList<CentralStationIntegrationEmergencyContact>(length)
            for (i in 0 until length) {
                val contact = contacts.getJSONObject(i)
                list.add(CentralStationIntegrationEmergencyContact(contact))
            }
            contactsList = list
        }
    }

    /**
     * Unlike formatContactsForMutation, this emits each contact's full JSON under "contacts".
     */
    override fun jsonify(): JSONObject {
        val o = JSONObject()
        val gqlContacts = JSONArray()
        for (contact in contactsList) {
            gqlContacts.put(contact.jsonify())
        }
        o.put("contacts", gqlContacts)
        return o
    }

    // Escapes a value for use inside a quoted GraphQL string
    private fun quote(value: Any?): String =
        value.toString().replace("\\", "\\\\").replace("\"", "\\\"")

    /**
     * Builds a literal such as contacts: [{firstName: "Ann", lastName: "Lee", verbalPasscode:
     * "x"}]; objects follow each other without commas, which GraphQL treats as insignificant.
     */
    fun formatContactsForMutation(): String {
        var contactsString = "contacts: ["
        for (contact in contactsList) {
            contactsString += "{"
            // Both names and the passcode are always emitted; a null becomes the text null inside
            // quotes via toString.
            contactsString += "firstName: \"" + quote(contact.firstName) + "\", "
            contactsString += "lastName: \"" + quote(contact.lastName) + "\", "
            if (contact.email != null) {
                contactsString += "emailAddress: \"" + quote(contact.email) + "\", "
            }
            if (contact.phoneNumber != null) {
                contactsString += "phoneNumber: \"" + quote(contact.phoneNumber) + "\", "
            }
            if (contact.contactBeforeDispatch != null) {
                // Left unquoted so it is sent as a GraphQL boolean.
                contactsString += "shouldContactBeforeDispatch: " + contact.contactBeforeDispatch + ", "
            }
            if (contact.phoneType != null) {
                contactsString += "phoneType: \"" + quote(contact.phoneType) + "\", "
            }
            if (contact.relationship != null) {
                contactsString += "relationship: \"" + quote(contact.relationship) + "\", "
            }
            if (contact.authority != null) {
                // Only the authority's id is sent, as a quoted string.
                contactsString += "authorityLevel: \"" + quote(contact.authority!!.id) + "\", "
            }
            // Written last with no trailing comma, closing the object's field list.
            contactsString += "verbalPasscode: \"" + quote(contact.verbalPasscode) + "\""
            contactsString += "}"
        }
        contactsString += "]"
        return contactsString
    }
}
