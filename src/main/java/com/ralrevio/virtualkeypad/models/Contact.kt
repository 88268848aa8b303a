/*
 * Maps a contact between JSON and its fields. extract reads the required id and customer_id plus
 * the optional text fields. jsonify writes them back under the same keys and writes user_id as
 * JSON null when it is unset.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

class Contact : Model() {
    var id: Int = 0
    var firstName: String = ""
    var lastName: String = ""
    val name: String
        get() = "$firstName $lastName"
    var email: String = ""
    var phoneNumber: String = ""
    var customerId: Int = 0
    var userId: Int? = null
    var subscriptions: List<Model> = listOf()

    override fun extract(o: JSONObject) {
        super.extract(o)
        id = o.getInt("id")
        firstName = o.optString("first_name", "")
        lastName = o.optString("last_name", "")
        email = o.optString("email", "")
        phoneNumber = o.optString("phone_number", "")
        customerId = o.getInt("customer_id")
        // userId stays null when user_id is absent or null.
        userId = if (o.isNull("user_id")) null else o.optInt("user_id")
    }

    override fun jsonify(): JSONObject {
        val json = super.jsonify()
        json.put("id", id)
        json.put("first_name", firstName)
        json.put("last_name", lastName)
        // Email and phone are left out when they hold the literal text "null", which optString
        // returns for a JSON null.
        if (email != "null") {
            json.put("email", email)
        }
        if (phoneNumber != "null") {
            json.put("phone_number", phoneNumber)
        }
        json.put("customer_id", customerId)
        userId?.let {
            json.put("user_id", it)
        } ?: json.put("user_id", JSONObject.NULL)
        return json
    }
}
