package com.ralrevio.virtualkeypad.models.siteModels

import com.ralrevio.virtualkeypad.models.Credential

import java.util.Date

import org.joda.time.DateTime
import org.json.JSONArray
import org.json.JSONObject

class SiteCredential : Credential {
    var linkedProfileIds: List<Int> = listOf()
    var invalidEventId : Long? = null
    var isFromInvalid = false
    var operation = OPERATIONS.NONE
    var isNew = true
    var isActive = true
    var userCodeList = mutableListOf<SiteUserCode>()
    var isTemp: Boolean? = null
    var startDate: DateTime? = null
    var expirationDate: Date? = null
    var doDelete = false
    var nextManUp = false

    override val userCodes: List<SiteUserCode>
        get() = userCodeList

    constructor() : super()

    constructor(originalCredential: SiteCredential) {
        this.id = originalCredential.id
        this.type = originalCredential.type
        this.securityCode = originalCredential.securityCode
        this.cardNumber = originalCredential.cardNumber
        this.personId = originalCredential.personId
        this.isTemp = originalCredential.isTemp
        this.startDate = originalCredential.startDate
        // The copy gets its own list of profile ids, so changing one credential's list leaves the
        // other's alone.
        this.expirationDate = originalCredential.expirationDate?.let { Date(it.time) } //using 'let' so if expDate was null we won't try and create a new Date object and return null instead
        this.linkedProfileIds = originalCredential.linkedProfileIds.toMutableList()
    }

    constructor(o: JSONObject) : super() {
        this.extract(o)
        this.isNew = false

        // Codes, linked profiles, derived state and next_man_up are only read when "user_codes" is
        // present; otherwise they keep their defaults.
        o.optJSONArray("user_codes")?.let { data ->
            val list = mutableListOf<SiteUserCode>()
            for (i in 0 until data.length()) {
                val childJson = data.getJSONObject(i)
                val child: SiteUserCode = SiteUserCode(childJson)
                // Each code keeps a reference back to the credential that owns it.
                child.pCredential = this
                list.add(child)
            }
            userCodeList = list

            // A missing "linked_profiles" array gives an empty id list.
            val profilesArray = o.optJSONArray("linked_profiles") ?: JSONArray()
            val ids = mutableListOf<Int>()
            for (i in 0 until profilesArray.length()) {
                ids.add(profilesArray.getJSONObject(i).getInt("linked_profile_id"))
            }
            linkedProfileIds = ids

            //credential state is taken from its user codes
            isActive = userCodes.firstOrNull()?.active == true
            // With no codes, isActive is false. isTemp is false unless the first code with a
            // non-null isTempCode has it set true.
            isTemp = userCodes.firstOrNull { it.isTempCode != null }?.isTempCode == true
            // startDate and expirationDate each come from the first code that has one, and stay
            // null if none do.
            startDate = userCodes.firstOrNull { it.startDate != null }?.startDate
            expirationDate = userCodes.firstOrNull { it.expiration != null }?.expiration

            nextManUp = parseBool(o, "next_man_up")
        }
    }

    override fun match(term:String): Boolean {
        // A credential with a null card number matches only through the base fields.
        if (super.match(term) || cardNumber?.contains(term) == true)
            return true
        return false
    }

    override fun jsonify(): JSONObject {
        val json = super.jsonify()
        json.put("operation",operation.jsonify())
        val codeArray = JSONArray()
        for (child: SiteUserCode in this.userCodes) {
            val childJson = child.jsonify()
            codeArray.put(childJson)
        }
        json.put("user_codes",codeArray)
        val profilesArray = JSONArray()
        for (id in this.linkedProfileIds) {
            profilesArray.put(id)
        }
        // Profiles are written as bare ids, while the JSON constructor reads objects holding
        // "linked_profile_id".
        json.put("linked_profiles", profilesArray)
        json.put("next_man_up", nextManUp)
        return json
    }

    /**
     * Compares two SiteCredentials for equality by comparing their Credential fields as well as isTemp, start/expirationDate and linkedProfiles.
     *
     * @return: True if the credentials are equal, otherwise false
     */
    override fun isEqual(newCredential: Credential?) : Boolean {
        //if credential fields are not equal, return false
        if (!super.isEqual(newCredential)) return false

        //otherwise continue checking SiteCredential fields for equality...
        if (newCredential !is SiteCredential) return false

        //If isTemp states don't match, return false
        if (this.isTemp != newCredential.isTemp) return false
        //If startDates don't match, return false
        if (this.startDate != newCredential.startDate) return false
        //If expirationDates don't match, return false
        if (this.expirationDate != newCredential.expirationDate) return false
        //If linkedProfiles don't match, return false
        if (!compareProfiles(newCredential.linkedProfileIds)) return false

        return true
    }

    /**
     * Order and duplicates are ignored, so [1, 1, 2] equals [2, 1].
     */
    fun compareProfiles(newProfileIds: List<Int>): Boolean {
        //if lists do not contain the same IDs, return false
        return (newProfileIds.containsAll(linkedProfileIds) &&
                linkedProfileIds.containsAll(newProfileIds))
    }
}
