/*
 * Reads a user code's authority flags and its armable areas, disarmable areas and accessible doors
 * from a JSON object. extract sets each flag through parseBool and hands each list to a companion
 * helper. There is no jsonify override, so these values are only read here. Unlike the other
 * models, extract does not call super.extract.
 */
package com.ralrevio.virtualkeypad.models

import java.util.ArrayList

import org.json.JSONObject

class UserCodeAuthority : Model() {
    var bypass: Boolean = false
    var profilesProgramming: Boolean = false
    var cancelVerifyAlarm: Boolean = false
    var doorAccess: Boolean = false
    var doorLockUnlock: Boolean = false
    var lockdown: Boolean = false
    var userCodesProgramming: Boolean = false
    var schedulesProgramming: Boolean = false
    var sensorReset: Boolean = false
    var lockdownOverride: Boolean = false

    /**
     * List of allowed areas
     */
    var armableAreas: List<Int>? = emptyList()
    /**
     * These lists start empty but become null after extract when the matching array is absent, so
     * both null and empty are possible after parsing.
     */
    var disarmableAreas: List<Int>? = emptyList()
    var accessibleDoors: List<Int>? = emptyList()

    override fun extract(o: JSONObject) {
        bypass = parseBool(o, "bypass")
        profilesProgramming = parseBool(o, "profiles_programming")
        cancelVerifyAlarm = parseBool(o, "cancel_verify_alarm")
        doorAccess = parseBool(o, "door_access")
        doorLockUnlock = parseBool(o, "door_lock_unlock")
        lockdown = parseBool(o, "lockdown")
        userCodesProgramming = parseBool(o, "user_codes_programming")
        schedulesProgramming = parseBool(o, "schedules_programming")

        armableAreas = extractArmableAreas(o)
        disarmableAreas = extractDisarmableAreas(o)
        accessibleDoors = extractAccessibleDoors(o)

        sensorReset = parseBool(o, "sensor_reset")
        lockdownOverride = parseBool(o, "lockdown_override")
    }

    companion object {
        /**
         * Each helper reads one array by its key and returns null when the key is missing or its
         * value is not an array. Each entry is read as a string and parsed to Int, and entries
         * that fail are dropped, so ["1", "x", "3"] gives [1, 3].
         */
        fun extractArmableAreas(o: JSONObject): List<Int>? {
            val array = o.optJSONArray("user_code_armable_areas")

            if (array != null) {
                val areas = ArrayList<Int>()
                for (i in 0..array.length() - 1) {
                    try {
                        areas.add(array.getString(i).toInt())
                    } catch (e: Exception) {
                    }

                }

                return areas
            }
            return null
        }

        /**
         * Same parsing as extractArmableAreas, under user_code_disarmable_areas.
         */
        fun extractDisarmableAreas(o: JSONObject): List<Int>? {
            val array = o.optJSONArray("user_code_disarmable_areas")

            if (array != null) {
                val areas = ArrayList<Int>()
                for (i in 0..array.length() - 1) {
                    try {
                        areas.add(array.getString(i).toInt())
                    } catch (e: Exception) {
                    }

                }

                return areas
            }
            return null
        }

        /**
         * Same parsing, under user_code_accessible_doors.
         */
        fun extractAccessibleDoors(o: JSONObject): List<Int>? {
            val array = o.optJSONArray("user_code_accessible_doors")

            if (array != null) {
                val doors = ArrayList<Int>()
                for (i in 0..array.length() - 1) {
                    try {
                        doors.add(array.getString(i).toInt())
                    } catch (e: Exception) {
                    }

                }

                return doors
            }
            return null
        }

    }
}
