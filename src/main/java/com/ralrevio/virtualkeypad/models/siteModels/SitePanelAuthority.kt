/*
 * Builds one panel's permission set from a JSON object at construction. It reads id and
 * accessible_doors strictly and the boolean flags leniently.
 */
package com.ralrevio.virtualkeypad.models.siteModels

import com.ralrevio.virtualkeypad.models.Model

import org.json.JSONObject

class SitePanelAuthority(o: JSONObject) : Model() {
    var id: Int = 0
    var doorLockUnlock = false
    var lockdown = false
    var lockdownOverride = false
    var sensorReset = false
    var accessibleDoors: MutableList<Int> = ArrayList()

    init {
        extract(o)
    }

    override fun extract(o: JSONObject) {
        super.extract(o)
        // getInt throws JSONException when "id" is missing or not numeric, which makes the
        // constructor fail.
        id = o.getInt("id")
        doorLockUnlock = o.optBoolean("door_lock_unlock")
        lockdown = o.optBoolean("lockdown")
        lockdownOverride = o.optBoolean("sensor_reset")
        sensorReset = o.optBoolean("sensor_reset")

        // getJSONArray likewise throws when "accessible_doors" is absent. The ids are appended to
        // the existing list.
        val door_ids = o.getJSONArray("accessible_doors")
        val idlength = door_ids!!.length()
        for (j in 0 until idlength) {
            accessibleDoors.add(door_ids.getInt(j))
        }
    }
}
