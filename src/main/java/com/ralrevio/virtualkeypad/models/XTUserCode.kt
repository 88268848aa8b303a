/*
 * Extends UserCode with an area list, an arm-only flag, a temporary flag and a user level, and
 * carries these through copying, comparison and JSON. The copy constructor and isEqual together
 * let a caller keep a snapshot of a code and later tell whether any compared field has changed.
 * extract and jsonify handle the base fields first and then the areas, arm_only, temp and
 * user_level keys.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject

class XTUserCode : UserCode {

    /**
     * Defaults to areas 1 through 6, and hasArea parses this text again on every call.
     */
    var areas: String = "1-6"
    var armOnly = false
    var temp = false
    var userLevel = 0

    constructor() {}

    // copy constructor
    constructor(originalCode: XTUserCode) : this() {
        // Every field is copied, including isFromInvalid and active, so the copy starts out equal
        // under isEqual.
        this.number = originalCode.number
        this.name = originalCode.name
        this.code = originalCode.code
        this.sendToLocks = originalCode.sendToLocks
        this.credentialId = originalCode.credentialId
        this.doDelete = originalCode.doDelete
        this.isFromInvalid = originalCode.isFromInvalid
        this.areas = originalCode.areas
        this.armOnly = originalCode.armOnly
        this.temp = originalCode.temp
        this.userLevel = originalCode.userLevel
        this.active = originalCode.active
    }

    /**
     * The temporary state reported to UserCode is exactly the temp flag.
     */
    override fun oldTemporary(): Boolean {
        return temp
    }

    // areas is a comma separated list of single area numbers and "first-last" ranges
    fun hasArea(number: Int): Boolean {
        // dropLastWhile removes only trailing blanks, so "1,2," gives 1 and 2. An empty areas
        // string yields no pieces, and hasArea returns false.
        val areas = this.areas.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (area in areas) {
            if (area.contains("-")) {
                // Ranges are inclusive and need exactly two parts. With "1-3,5", the numbers 2 and
                // 5 match but 4 does not. "3-1" never matches, and "1-2-3" is skipped because it
                // has three parts.
                val range = area.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (range.size == 2) {
                    try {
                        val first = Integer.parseInt(range[0])
                        val last = Integer.parseInt(range[1])
                        if (first <= number && number <= last) {
                            return true
                        }
                    } catch (ignored: Exception) {
                    }

                }
            } else {
                try {
                    // A piece that fails to parse, such as " 2" with a leading space, is skipped
                    // rather than ending the whole check.
                    val test = Integer.parseInt(area)
                    if (test == number) {
                        return true
                    }
                } catch (ignored: Exception) {
                }

            }
        }
        return false
    }

    /**
     * Other UserCode types are never equal. isFromInvalid is copied but not compared.
     */
    override fun isEqual(oldCode: UserCode): Boolean {
        // Fields are compared in order and the first difference returns false. Strings compare by
        // content, not identity.
        if (oldCode is XTUserCode) {
            if (oldCode.number != this.number) {
                return false
            }
            if (oldCode.name != this.name) {
                return false
            }
            if (oldCode.code != this.code) {
                return false
            }
            if (oldCode.sendToLocks != this.sendToLocks) {
                return false
            }
            if (oldCode.credentialId != this.credentialId) {
                return false
            }
            if (oldCode.doDelete != this.doDelete) {
                return false
            }
            if (oldCode.areas != this.areas) {
                return false
            }
            if (oldCode.armOnly != this.armOnly) {
                return false
            }
            if (oldCode.temp != this.temp) {
                return false
            }
            if (oldCode.userLevel != this.userLevel) {
                return false
            }
            return oldCode.active == this.active
        }
        return false
    }

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        areas = `object`.getString("areas")
        // Both flags pass the raw JSON value through parseBool rather than getBoolean.
        armOnly = parseBool(`object`.get("arm_only"))
        temp = parseBool(`object`.get("temp"))
        // getInt throws JSONException when user_level is absent, after the earlier fields have
        // already been assigned.
        userLevel = `object`.getInt("user_level")
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val json = super.jsonify()
        json.put("areas", areas)
        // user_level is written as a string, but org.json's getInt in extract coerces numeric
        // strings, so a round trip restores the number.
        json.put("user_level", userLevel.toString())
        json.put("temp", temp)
        json.put("arm_only", armOnly)
        return json
    }
}
