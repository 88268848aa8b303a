/*
 * Extends Person with credential and user lists taken from JSON, and each extract replaces both
 * lists. Lookups flatten user codes across credentials, and match falls back to the credentials.
 * jsonify writes the operation, users and credentials back out.
 */
package com.ralrevio.virtualkeypad.models.siteModels

import com.ralrevio.virtualkeypad.models.Credential
import com.ralrevio.virtualkeypad.models.Person
import com.ralrevio.virtualkeypad.models.User
import com.ralrevio.virtualkeypad.models.UserCode

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SitePerson : Person() {
    var operation: OPERATIONS = OPERATIONS.NONE

    var credentialList: MutableList<SiteCredential> = ArrayList()

    var usersList: MutableList<User> = ArrayList()

    override fun getCredentials(): List<Credential> {
        return credentialList
    }

    override fun getUserCodes(): List<UserCode> {
        // Codes are concatenated in credential order, and codes repeated across credentials are
        // kept.
        val codes: MutableList<UserCode> = ArrayList()
        for (cred in credentialList) {
            codes.addAll(cred.userCodes)
        }
        return codes
    }

    override fun getUsers(): List<User> {
        return usersList
    }

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)

        // iterate credentials
        val credentials = `object`.optJSONArray("credentials") ?: JSONArray()
        // The list is built locally and then assigned, so extract replaces the credentials instead
        // of appending. A missing "credentials" key gives an empty list.
        val credentialList = ArrayList<SiteCredential>()
        for (i in 0 until credentials.length()) {
            val object1 = credentials.getJSONObject(i)
            credentialList.add(SiteCredential(object1))
        }
        this.credentialList = credentialList

        photoUuid = `object`.optString("photo_uuid")
        // optString returns the text "null" for a JSON null, so that text is turned back into a
        // real null.
        if (photoUuid == "null") {
            photoUuid = null
        }

        // iterate users
        val users = `object`.optJSONArray("users") ?: JSONArray()
        // Users are handled the same way: replaced on each extract, and empty when the key is
        // missing.
        val userList = ArrayList<User>()
        for (i in 0 until users.length()) {
            val object1 = users.getJSONObject(i)
            userList.add(User(object1))
        }
        usersList = userList
    }

    override fun match(term: String): Boolean {

        // Person's own fields are checked first. Otherwise the term matches if any single
        // credential matches it.
        if (super.match(term)) {
            return true
        } else {
            // check credentials
            for (cred in credentialList) {
                if (cred.match(term)) return true
            }
        }

        return false
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val `object` = super.jsonify()
        `object`.put("operation", operation.jsonify())
        // serialize users too
        val users = JSONArray()
        for (user in getUsers()) {
            // Users are written with jsonifyForSitePerson, not their plain form, under the same
            // "users" key that extract reads.
            users.put(user.jsonifyForSitePerson())
        }
        `object`.put("users", users)
        val credentials = JSONArray()
        for (cred in getCredentials()) {
            credentials.put(cred.jsonify())
        }
        `object`.put("credentials", credentials)

        return `object`
    }
}
