/*
 * Holds one site output record, filled from a JSON object by extract, which copies each field only
 * when its key is present, so absent keys leave earlier values untouched. Equality compares every
 * field, while the hash uses only id and panelId. Ordering ranks outputs by the name of their
 * linked door, then panel id, then record number. The door link comes from DoorManager's shared
 * elevator door map keyed by panelId, so sorting depends on that map already being filled.
 */
package com.ralrevio.virtualkeypad.models.siteModels

import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.V1Model

import org.json.JSONObject

import java.util.Locale

class SiteOutput : V1Model(), Comparable<SiteOutput> {
    var id: Long? = null
    var siteId: Long? = null
    var siteDoorNum: Int? = null
    var siteOutputNum: Int? = null
    var panelId: Int? = null
    var x1OutputModuleId: Long? = null
    var recordNumber: Int? = null
    var number: Int? = null
    var name: String? = null
    var serial: String? = null
    var intendedUsage: ControlSystem.IntendedUsage = ControlSystem.IntendedUsage.UNKNOWN
    var outputSupv: String? = null
    var realTimeStats: Boolean? = null
    var tripWithPanelBell: Boolean? = null

    /**
     * Returns the first door listed under this output's panelId in DoorManager.elevatorDoorsMap,
     * using key 0 when panelId is null. It returns null when the key has no entry or its list is
     * empty.
     */
    fun getSiteDoor(): SiteDoor? {
        return DoorManager.elevatorDoorsMap[panelId ?: 0]?.firstOrNull() as SiteDoor?
    }

    override fun extract(`object`: JSONObject) {
        super.extract(`object`)

        // A fresh instance keeps null for every key the JSON lacks. Reusing an instance keeps the
        // old value for that key rather than clearing it.
        if (`object`.has(JSON_ID)) {
            id = `object`.optLong(JSON_ID)
        }
        if (`object`.has(JSON_PANEL_ID)) {
            panelId = `object`.optInt(JSON_PANEL_ID)
        }
        if (`object`.has(JSON_SITE_ID)) {
            siteId = `object`.optLong(JSON_SITE_ID)
        }
        if (`object`.has(JSON_DOOR_NUM)) {
            siteDoorNum = `object`.optInt(JSON_DOOR_NUM)
        }
        if (`object`.has(JSON_OUTPUT_NUM)) {
            siteOutputNum = `object`.optInt(JSON_OUTPUT_NUM)
        }
        if (`object`.has(JSON_X1_OUTPUT_MODULE_ID)) {
            x1OutputModuleId = `object`.optLong(JSON_X1_OUTPUT_MODULE_ID)
        }
        if (`object`.has(JSON_RECORD_NUMBER)) {
            recordNumber = `object`.optInt(JSON_RECORD_NUMBER)
        }
        if (`object`.has(JSON_NAME)) {
            name = `object`.optString(JSON_NAME)
        }
        if (`object`.has(JSON_NUMBER)) {
            number = `object`.optInt(JSON_NUMBER)
        }
        if (`object`.has(JSON_SERIAL)) {
            serial = `object`.optString(JSON_SERIAL)
        }
        if (`object`.has(JSON_OUTPUT_SUPV)) {
            outputSupv = `object`.optString(JSON_OUTPUT_SUPV)
        }

        // Both booleans go through the inherited parseBool with the raw JSON value rather than
        // through optBoolean.
        if (`object`.has(JSON_REAL_TIME_STATS)) {
            realTimeStats = parseBool(`object`.get(JSON_REAL_TIME_STATS))
        }

        if (`object`.has(JSON_TRIP_WITH_PANEL_BELL)) {
            tripWithPanelBell = parseBool(`object`.get(JSON_TRIP_WITH_PANEL_BELL))
        }

        // Unlike the other fields, intendedUsage is reassigned on every call. Spaces become
        // underscores and the text is uppercased, so "some usage" is looked up as "SOME_USAGE".
        // Text that names no constant makes valueOf throw IllegalArgumentException, which falls
        // back to UNKNOWN.
        intendedUsage = try {
            ControlSystem.IntendedUsage.valueOf(`object`.optString(JSON_INTENDED_USAGE).replace(" ", "_").uppercase(
                Locale.getDefault()
            ))
        } catch (ex:IllegalArgumentException){
            ControlSystem.IntendedUsage.UNKNOWN
        }
    }

    /**
     * Equality holds only when all fourteen fields match. The nullable fields compare with ==, so
     * two nulls count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other is SiteOutput) {
            return if (id != other.id) {
                false
            } else if (panelId != other.panelId) {
                false
            } else if (siteId != other.siteId) {
                false
            } else if (siteDoorNum != other.siteDoorNum) {
                false
            } else if (siteOutputNum != other.siteOutputNum) {
                false
            } else if (x1OutputModuleId != other.x1OutputModuleId) {
                false
            } else if (recordNumber != other.recordNumber) {
                false
            } else if (number != other.number) {
                false
            } else if (name != other.name) {
                false
            } else if (serial != other.serial) {
                false
            } else if (outputSupv != other.outputSupv) {
                false
            } else if (realTimeStats != other.realTimeStats) {
                false
            } else if (tripWithPanelBell != other.tripWithPanelBell) {
                false
            } else {
                intendedUsage == other.intendedUsage
            }
        }
        return false
    }

    /**
     * The hash sums only the id and panelId hashes, with 0 for null, and both fields are part of
     * equals, so equal outputs always share a hash. For example, id 5 and panelId 3 give 5 + 3 =
     * 8.
     */
    override fun hashCode(): Int {
        return (id?.hashCode() ?: 0) + (panelId?.hashCode() ?: 0)
    }

    /**
     * Returns 0 straight away for equal outputs. If door name, panel and record number all tie but
     * another field differs, it also returns 0 even though equals is false.
     */
    override fun compareTo(other: SiteOutput): Int {
        if (equals(other)) {
            return 0
        }

        // An output with no linked door uses the empty name, so it sorts before any named door. A
        // missing panel or record number becomes 0.
        val myDoorName = this.getSiteDoor()?.name ?: ""
        val otherDoorName = other.getSiteDoor()?.name ?: ""

        val panelIdA = this.panelId ?: 0
        val panelIdB = other.panelId ?: 0

        val recordNumberA = this.recordNumber ?: 0
        val recordNumberB = other.recordNumber ?: 0

        return when {
            myDoorName.compareTo(otherDoorName) != 0 -> {
                // doors aren't equal names so sort them alphabetically
                myDoorName.compareTo(otherDoorName)
            }
            panelIdA.compareTo(panelIdB) != 0 -> {
                // panels don't equal IDs so sort them numerically
                panelIdA.compareTo(panelIdB)
            }
            else -> {
                // This is reached only when door names and panel ids tie. For example, records 2
                // and 7 on the same door and panel give a negative result.
                recordNumberA.compareTo(recordNumberB)
            }
        }
    }

    /**
     * These names are the JSON keys that extract reads.
     */
    companion object {
        const val JSON_ID = "id"
        const val JSON_PANEL_ID = "panel_id"
        const val JSON_SITE_ID = "site_id"
        const val JSON_DOOR_NUM = "site_door_number"
        const val JSON_OUTPUT_NUM = "site_output_number"
        const val JSON_X1_OUTPUT_MODULE_ID = "x1_output_module_id"
        const val JSON_RECORD_NUMBER = "record_number"
        const val JSON_NUMBER = "number"
        const val JSON_NAME = "name"
        const val JSON_SERIAL = "serial_num"
        const val JSON_INTENDED_USAGE = "intended_usage"
        const val JSON_OUTPUT_SUPV = "out_supv"
        const val JSON_REAL_TIME_STATS = "rt_stat"
        const val JSON_TRIP_WITH_PANEL_BELL = "tripwbell"
    }
}
