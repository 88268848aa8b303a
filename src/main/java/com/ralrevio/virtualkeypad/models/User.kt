/*
 * Holds a user account parsed from a JSON object and writes it back out as JSON. extract fills the
 * scalar fields and builds userPermissions from the user_permissions array. The two jsonify
 * methods write the same fields and differ only in the key that holds the permission array. The
 * linked Person is not stored; it is looked up on each access from PersonsManager.
 */
package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.managers.PersonsManager
import com.ralrevio.virtualkeypad.models.siteModels.OPERATIONS

import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

open class User() : Model() {
    var id = 0
    var personId = 0

    var email = ""
    var role = ""
    var accessibleType = ""
    var accessibleId = 0
    var isDIY = false
    var hidden = false
    var reports = false

    /**
     * Keyed by UserPermission.panelId, so at most one permission is kept per panel.
     */
    var userPermissions: MutableMap<Int, UserPermission> = HashMap()

    var firstName = ""
    var lastName = ""
    var operation: OPERATIONS? = null

    var doDelete: Boolean = false

    /**
     * Looked up on every read by personId in PersonsManager.persons, so it reflects that map's
     * current content.
     */
    val person: Person?
        get() = PersonsManager.persons[personId]

    constructor(o: JSONObject) : this() {
        extract(o)
    }

    override fun extract(`object`: JSONObject) {
        super.extract(`object`)

        // getInt, getString and getJSONArray throw JSONException when their key is missing, so id,
        // email, role, accessible_id, accessible_type, person_id and user_permissions are
        // required; the optBoolean calls fall back to false.
        id = `object`.getInt("id")
        email = `object`.getString("email")
        role = `object`.getString("role")
        accessibleId = `object`.getInt("accessible_id")
        accessibleType = `object`.getString("accessible_type")
        isDIY = `object`.optBoolean("diy", false)

        hidden = `object`.optBoolean("hidden", false)
        personId = `object`.getInt("person_id")
        reports = `object`.optBoolean("reports_enabled")


        // The map is not cleared first, so entries from earlier calls stay. Null array slots are
        // skipped, and a later entry for the same panel replaces the earlier one.
        val object_list = `object`.getJSONArray("user_permissions")
        for (pi in 0..object_list.length() - 1) {
            if (!object_list.isNull(pi)) {
                val o = object_list.getJSONObject(pi)
                val pt = UserPermission(o)
                userPermissions.put(pt.panelId, pt)
            }
        }


    }

    override fun jsonify(): JSONObject {
        val o = super.jsonify()

        // A non-positive id or person id is left out; isDIY, firstName, lastName and doDelete are
        // never written by either method.
        if (id > 0) o.put("id", id)
        o.put("email", email)
        o.put("role", role)
        o.put("accessible_id", accessibleId)
        o.put("accessible_type", accessibleType)
        o.put("hidden", hidden)
        o.put("reports_enabled", reports)
        if (personId > 0) o.put("person_id", personId)

        val build = JSONArray()
        for (permission in userPermissions.values) {
            build.put(permission.jsonify())
        }

        // Permissions come from a HashMap, so their order in this array is not fixed.
        o.put("user_permissions_attributes", build)
        if (operation != null) {
            o.put("operation", operation!!.jsonify())
        }

        return o
    }


    fun jsonifyForSitePerson(): JSONObject {
        val o = super.jsonify()

        if (id > 0) o.put("id", id)
        o.put("email", email)
        o.put("role", role)
        o.put("accessible_id", accessibleId)
        o.put("accessible_type", accessibleType)
        o.put("hidden", hidden)
        o.put("reports_enabled", reports)
        if (personId > 0) o.put("person_id", personId)

        val build = JSONArray()
        for (permission in userPermissions.values) {
            build.put(permission.jsonify())
        }

        o.put("user_permissions", build)
        if (operation != null) {
            o.put("operation", operation!!.jsonify())
        }
        return o
    }

}
