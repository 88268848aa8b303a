/*
 * Converts a linked profile between JSON and fields. extract reads whichever keys are present,
 * first unwrapping a "value" array, and builds SiteProfile and LinkedTimeSchedule children through
 * their own extract. jsonify nests the non-null fields and id lists under a "linked_profile"
 * object. jsonifyBatch writes the same fields, plus "_destroy" markers and a "profiles" array
 * built from the list passed in. match filters by name.
 */
package com.ralrevio.virtualkeypad.models.siteModels

import com.ralrevio.virtualkeypad.models.Model

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class LinkedProfile : Model {
    var credentialIds: ArrayList<Int>? = null
    var customerId: Int? = null
    var id: Int? = null
    var linkedTimeSchedules: ArrayList<LinkedTimeSchedule>?= null
    var name: String? = null
    var nextManUpFlag: Boolean? = null
    var profileIds: ArrayList<Int>? = null
    var siteId: Int? = null
    var siteProfiles: ArrayList<SiteProfile>? = null

    constructor() : super()

    constructor(o: JSONObject) : this() {
        extract(o)
    }

    /**
     * Keys absent from the JSON leave their fields unchanged, so extract on a filled instance
     * overwrites only what the new JSON carries.
     */
    override fun extract(o: JSONObject) {
        super.extract(o)

        // The profile may arrive wrapped as the first element of a "value" array
        var obj = o
        if(o.has("value")){
            val array = o.getJSONArray("value")
            // Only the first element is read, and an empty array makes getJSONObject(0) throw.
            obj = array.getJSONObject(0)
        }

        if (obj.has("id")) {
            // has() is checked first so that a missing key keeps id null instead of taking
            // optInt's default of 0.
            this.id = obj.optInt("id")
        }
        if (obj.has("site_id")) {
            this.siteId = obj.optInt("site_id")
        }
        if (obj.has("customer_id")) {
            this.customerId = obj.optInt("customer_id")
        }
        if (obj.has("name")) {
            this.name = obj.optString("name", null)
        }
        if (obj.has("profile_ids")) {
            val profileIdss = obj.getJSONArray("profile_ids")
            for (i in 0 until profileIdss.length()) {
                this.profileIds?.add(profileIdss.getInt(i))
            }
        }
        if (obj.has("credential_ids")) {
            val credIds = obj.getJSONArray("credential_ids")
            for (i in 0 until credIds.length()) {
                this.credentialIds?.add(credIds.getInt(i))
            }
        }

        if (obj.has("next_man_up")) {
            this.nextManUpFlag = obj.optBoolean("next_man_up")
        }
        if (obj.has("profiles")) {
            val profiles = obj.getJSONArray("profiles")
            // A fresh list replaces any earlier one, so repeated extracts do not pile up profiles.
            this.siteProfiles = ArrayList()
            for(i in 0 until profiles.length()){
                val profileObj = profiles.getJSONObject(i)
                val prof = SiteProfile()
                prof.extract(profileObj)
                this.siteProfiles?.add(prof)
            }
        }
        if (obj.has("linked_time_schedules")) {
            val timeSchedules = obj.getJSONArray("linked_time_schedules")
            this.linkedTimeSchedules = ArrayList()
            for(i in 0 until timeSchedules.length()){
                // This obj shadows the outer one only inside the loop and holds each schedule
                // element, not the profile.
                val obj = timeSchedules.getJSONObject(i)
                val sched = LinkedTimeSchedule()
                sched.extract(obj)
                this.linkedTimeSchedules?.add(sched)
            }
        }

    }

    override fun match(term: String): Boolean {
        // A null name counts as empty and matches only an empty term. The match ignores case, so
        // "front" matches "Front Door".
        val n = this.name ?: ""

        return n.contains(term, true)
    }

    /**
     * No "_destroy" or "profiles" entries are written here; jsonifyBatch adds those.
     */
    override fun jsonify(): JSONObject {
        val obj = super.jsonify()
        val sub = JSONObject()
        if (this.id != null) {
            sub.put("id", this.id)
        }
        if (this.siteId != null) {
            sub.put("site_id", this.siteId)
        }
        if (this.customerId != null) {
            sub.put("customer_id", this.customerId)
        }
        // Blank names such as "  " are left out, so the key is sent only when the name has visible
        // text.
        if (this.name?.isNullOrBlank() == false) {
            sub.put("name", this.name)
        }
        // An empty but non-null list is still sent as [], which differs from leaving the key out.
        if (this.profileIds != null) {
            val arr = JSONArray()
            for (id in this.profileIds ?: emptyList<Int>()) {
                arr.put(id)
            }
            sub.put("profile_ids", arr)
        }
        if (this.credentialIds != null) {
            val arr = JSONArray()
            for (id in this.credentialIds ?: emptyList<Int>()) {
                arr.put(id)
            }
            sub.put("credential_ids", arr)
        }
        // Sent only when there is no id, with the value the flag holds.
        if (this.nextManUpFlag != null && this.id == null) {
            sub.put("next_man_up", this.nextManUpFlag)
        }

        obj.put("linked_profile", sub)
        return obj
    }

    /**
     * The profiles argument is serialized instead of siteProfiles, so the caller chooses which
     * children to send. Null leaves out the "profiles" key, and an empty list sends [].
     */
    fun jsonifyBatch(profiles: List<SiteProfile>? = null, superDelete: Boolean = false): JSONObject {
        val obj = super.jsonify()
        val sub = JSONObject()
        if (this.id != null) {
            sub.put("id", this.id)
        }
        if (this.siteId != null) {
            sub.put("site_id", this.siteId)
        }
        if (this.customerId != null) {
            sub.put("customer_id", this.customerId)
        }
        if (this.name?.isNullOrBlank() == false) {
            sub.put("name", this.name)
        }
        if (this.profileIds != null) {
            val arr = JSONArray()
            for (pId in this.profileIds ?: emptyList<Int>()) {
                arr.put(pId)
            }
            sub.put("profile_ids", arr)
        }
        if (this.credentialIds != null) {
            val arr = JSONArray()
            for (cId in this.credentialIds ?: emptyList<Int>()) {
                arr.put(cId)
            }
            sub.put("credential_ids", arr)
        }
        if (this.nextManUpFlag != null && this.id == null) {
            sub.put("next_man_up", this.nextManUpFlag)
        }

        // Deletion needs an id, so superDelete on an unsaved profile adds nothing.
        if (superDelete && this.id != null) {
            sub.put("_destroy", true)
        }
        if (profiles != null) {
            val arr = JSONArray()
            for (siteProfile in profiles) {
                val jObj = siteProfile.jsonify()
                // Only an explicit true marks a child for deletion. Otherwise the child's own
                // jsonify output is sent unchanged.
                if (siteProfile.doDelete == true) {
                    jObj.put("_destroy", true)
                }
                arr.put(jObj)
            }
            sub.put("profiles", arr)
        }
        obj.put("linked_profile", sub)
        return obj
    }
}
