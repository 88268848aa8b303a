/*
 * Models a person read from and written to server JSON. Credentials, user codes and users are not
 * stored; they are looked up from their managers by id on each access. match combines the text
 * fields and credentials into one case-insensitive search.
 */
package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.managers.CredentialsManager
import com.ralrevio.virtualkeypad.managers.UserCodesManager
import com.ralrevio.virtualkeypad.managers.UserManager
import org.json.JSONObject

open class Person : Model {
    var id: Int? = null
    var visibleEmail: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var email: String? = null
    var photoUuid: String? = null
    var phoneNumber: String? = ""

    constructor()

    /**
     * Copies each field. A null other leaves every field null, phoneNumber included, whereas the
     * no-argument constructor starts it as "".
     */
    constructor(other: Person?) {
        id = other?.id
        visibleEmail = other?.visibleEmail
        firstName = other?.firstName
        lastName = other?.lastName
        email = other?.email
        photoUuid = other?.photoUuid
        phoneNumber = other?.phoneNumber
    }

    fun getName(): String {
        val stringBuilder = StringBuilder()
        // Blank parts are skipped and the result is trimmed, so firstName "Ann" with a null
        // lastName gives "Ann".
        if (firstName?.isNotBlank()?:false) {
            stringBuilder.append(firstName).append(" ")
        }
        if (lastName?.isNotBlank()?:false) {
            stringBuilder.append(lastName)
        }
        return stringBuilder.toString().trim()
    }

    open fun getCredentials(): List<Credential> {
        return CredentialsManager.findCredentialsForPerson(id)
    }

    open fun getUserCodes(): List<UserCode> {
        return UserCodesManager.findUserCodesForPerson(id)
    }

    open fun getUsers(): List<User> {
        return UserManager.findUsersForPerson(id)
    }

    /**
     * The JvmName values stop these property getters from clashing on the JVM with getName,
     * getCredentials and the other functions above.
     */
    val name @JvmName("nameValue") get() = getName()
    val credentials @JvmName("credentialsValue") get() = getCredentials()
    val userCodes @JvmName("userCodesValue") get() = getUserCodes()
    val users @JvmName("usersValue") get() = getUsers()

    override fun extract(`object`: JSONObject) {
        super.extract(`object`)

        id = `object`.getInt("id")

        visibleEmail = `object`.optString("visible_login", null)
        // optString turns a JSON null into the text "null", so each of these checks maps it back
        // to Kotlin null.
        if (visibleEmail == "null") {
            visibleEmail = null
        }

        firstName = `object`.optString("first_name", null)
        if (firstName == "null") {
            firstName = null
        }

        lastName = `object`.optString("last_name", null)
        if (lastName == "null") {
            lastName = null
        }

        phoneNumber = `object`.optString("phone_number")

        if (phoneNumber == "null") {
            phoneNumber = null
        }

        email = `object`.getString("email_address")
        if (email == "null") {
            email = null
        }

        // The photo UUID is the file name of the photo URL without its extension
        val photoUrl = `object`.optString("photo_url")
        if (photoUrl == "null" || photoUrl.isEmpty()) {
            photoUuid = null
        } else {
            // For example, a URL ending in /abc-123.jpg gives abc-123: the last path segment, cut
            // at the first dot that is followed by lower-case letters.
            photoUuid = photoUrl.split("/").last().split("\\.[a-z]+".toRegex()).first()
        }
    }

    override fun jsonify(): JSONObject {
        val `object` = super.jsonify()

        // In org.json, putting a null value removes the key, so null names are left out.
        `object`.put("first_name", firstName)
        `object`.put("last_name", lastName)
        if (id != null) {
            `object`.put("id", id)
        }
        if (visibleEmail?.isNotEmpty()?:false) {
            `object`.put("email_address", visibleEmail)
        }
        if (phoneNumber?.isNotEmpty()?:false) {
            `object`.put("phone_number", phoneNumber)
        }
        `object`.put("email_address", email)
        return `object`
    }

    /**
     * Runs a case-insensitive substring search over the names and both emails. It also checks the
     * person's credentials, which are fetched again for every search.
     */
    override fun match(term: String): Boolean {
        return (
            firstName.orEmpty().contains(term, true) ||
            lastName.orEmpty().contains(term, true) ||
            email.orEmpty().contains(term, true) ||
            visibleEmail.orEmpty().contains(term, true) ||
            getCredentials().any { it.match(term) }
        )
    }
}
