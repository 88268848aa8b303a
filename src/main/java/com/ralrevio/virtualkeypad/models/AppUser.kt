/*
 * Maps a signed-in user's email, authentication token and accessible id to and from JSON; user and
 * customer are neither read nor written here.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject

class AppUser : Model() {

    /**
     * Set only by extract, so calling jsonify before extract throws
     * UninitializedPropertyAccessException.
     */
    lateinit var email: String
    lateinit var authToken: String
    var accessibleId: Int = 0
    var user: User? = null
    var customer: Customer? = null

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)

        email = `object`.getString("email")
        authToken = `object`.getString("authentication_token")
        accessibleId = `object`.getInt("accessible_id")
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val `object` = super.jsonify()

        `object`.put("email", email)
        `object`.put("authentication_token", authToken)
        `object`.put("accessible_id", accessibleId)

        return `object`
    }
}
