/*
 * Reads a door-like output from JSON on top of the inherited Output fields and classifies it by
 * panel type code. It also reports whether the door is mid-movement and whether the current user
 * may lock, unlock or grant access.
 */
package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.managers.UserAuthorityManager
import org.json.JSONException
import org.json.JSONObject

open class Door : Output() {
    var canPrivate: Boolean = false

    var isPublic: Boolean = false

    var realTimeStatus: Boolean = false

    var tracked: Boolean = false

    var override: String = ""

    var deviceType: TYPE = TYPE.UNKNOWN

    enum class TYPE(val panelVal: String) {
        DOOR("1"),
        FIRE("2"),
        KEYPAD("3"),
        ZONE_EXPANDER ("4"),
        VPLEX ("6"),
        UNKNOWN("-")
    }

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        override = `object`.optString("override", "")
        // Each flag falls back to false when its key is absent; a present key is passed to
        // parseBool.
        tracked = if (`object`.has("tracked")) parseBool(`object`.get("tracked")) else false
        isPublic = if (`object`.has("public_dr")) parseBool(`object`.get("public_dr")) else false
        realTimeStatus = if (`object`.has("door_rts")) parseBool(`object`.get("door_rts")) else false
        canPrivate = if (`object`.has("private_door")) parseBool(`object`.get("private_door")) else false
        if (`object`.has("tipe")) {
            // first throws when no constant matches, for example a tipe of "5", and the catch
            // turns that into UNKNOWN.
            deviceType = try {
                TYPE.values().first { it.panelVal == `object`.optString("tipe") }
            } catch (e: Exception) {
                TYPE.UNKNOWN
            }
        } else if (parseBool(`object`.opt("door"))) {
            deviceType = TYPE.DOOR
        }
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        // Only override is added to the superclass output; the flags and deviceType are not
        // written back.
        val`object` = super.jsonify()
        `object`.put("override", override)
        return `object`
    }

    fun changing(): Boolean {
        // True when the inherited status is ACCESS, UNLOCK or LOCK.
        return movement.contains(status)
    }

    open fun canLockUnlock(): Boolean {
        return UserAuthorityManager.doorLockUnlock == true
    }

    open fun canAccess(): Boolean {
        return UserAuthorityManager.doorAccess == true
    }

    companion object {
        private val movement = listOf("ACCESS", "UNLOCK", "LOCK")
    }
}
