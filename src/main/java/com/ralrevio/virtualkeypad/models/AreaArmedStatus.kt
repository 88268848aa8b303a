/*
 * Tracks arming per area. Extract reads every area status, then keeps in limitedAreaStatusMap only
 * those the user's authority lists allow. Everything else reads that filtered map: levels,
 * allArmed, allDisarmed, the icon and jsonify. The map is sorted by area number, so levels and
 * JSON come out in ascending order. Only one option, all, is offered, and it cannot arm instantly.
 */
package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.UserAuthorityManager

import java.util.concurrent.ConcurrentSkipListMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class AreaArmedStatus : ArmedStatus() {

    var areaStatuses: Array<Area> = emptyArray()
    /**
     * Keyed by area number; a later area with the same number replaces the earlier one.
     */
    var limitedAreaStatusMap: MutableMap<Int, Area> = ConcurrentSkipListMap { a, b -> a - b }

    /**
     * For kept areas 1 and 3 this gives "1,3".
     */
    override val levels: String
        get() = limitedAreaStatusMap.values.map { it.number }.joinToString(",")

    internal var options: Array<ArmingOption> = arrayOf(object : ArmingOption(R.string.all, "dmpicon_arming_all", "dmpicon_large_armed_all", ArmedStatusManager.Level.ALL) {

        override fun canArmInstant(): Boolean {
            return false
        }
    })

    override val armingIcon: Int
        get() = when {
            // With no kept areas both checks are true, and allArmed is tested first, so an empty
            // map shows the all-armed icon.
            allArmed() -> R.string.arming_cell_large_armed_all
            allDisarmed() -> R.string.arming_cell_large_armed_disarmed
            else -> R.string.arming_cell_large_armed_perimeter
        }

    override val armingStatus: Int
        get() {
            throw UnsupportedOperationException()
        }

    override val armingOptions: Array<ArmingOption>
        get() = options

    override fun allArmed(): Boolean {
        return limitedAreaStatusMap.values.all { "armed" == it.armedStatus }
    }

    override fun allDisarmed(): Boolean {
        return limitedAreaStatusMap.values.all { "disarmed" == it.armedStatus }
    }

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)

        // A missing area_statuses key is treated as an empty list rather than failing.
        val areas = `object`.optJSONArray("area_statuses") ?: JSONArray()

        areaStatuses = (0 until areas.length()).map { i ->
            Area(areas.getJSONObject(i))
        }.toTypedArray()

        // Example: with armable holding 1, disarmable holding 3 and areas 1, 2, 3, only areas 1
        // and 3 are kept.
        val armable = UserAuthorityManager.armableAreas
        val disarmable = UserAuthorityManager.disarmableAreas

        // With no authority lists every area is kept; otherwise only areas the user may arm or disarm
        areaStatuses
                .filter {
                    (armable == null && disarmable == null) ||
                            (armable != null && armable.contains(it.number) || disarmable != null && disarmable.contains(it.number))
                }
                .forEach { limitedAreaStatusMap[it.number] = it }
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val `object` = super.jsonify()

        val areas = JSONArray()

        // Only the filtered areas are written, not the full areaStatuses array.
        for (area in limitedAreaStatusMap.values) {
            areas.put(area.jsonify())
        }

        `object`.put("area_statuses", areas)

        return `object`
    }

    /**
     * Being inner, each Area needs an enclosing AreaArmedStatus instance, and it is filled from
     * JSON in its constructor.
     */
    open inner class Area : Model, ArmedStatusManager.Armable {

        var number: Int = 0
        var name: String = ""
        var armedStatus: String? = ""
        var burgAlarm: Boolean = false
        var inProgress: Boolean = false

        constructor(`object`: JSONObject) : super() {
            this.extract(`object`)
        }

        @Throws(JSONException::class)
        override fun extract(`object`: JSONObject) {
            super.extract(`object`)

            number = `object`.getInt("number")
            name = `object`.getString("name")
            // armed_status may come back null through parseString, and then neither allArmed nor
            // allDisarmed counts the area.
            armedStatus = parseString(`object`, "armed_status")
            burgAlarm = parseBool(`object`.get("burg_alarm"))
        }

        @Throws(JSONException::class)
        override fun jsonify(): JSONObject {
            val `object` = super.jsonify()

            `object`.put("number", number)
            `object`.put("name", name)
            `object`.put("armed_status", armedStatus)
            `object`.put("burg_alarm", formatBool(burgAlarm))

            return `object`
        }

        /**
         * Arming or disarming this area targets just its number, so area 4 gives "4".
         */
        override fun armLevels(): String {
            return number.toString()
        }

        override fun disarmLevels(): String {
            return number.toString()
        }
    }
}
