package com.ralrevio.virtualkeypad.models.siteModels

import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.Door

import org.json.JSONObject

class SiteDoor : Door() {
    var id = 0
    var recordNum = 0
    var panelId = 0
    var active = false
    var siteNumber = 0
    var siteId = 0
    var doorState  = SiteZoneStatus.DoorState.UNKNOWN
    var intendedUsage = ControlSystem.IntendedUsage.UNKNOWN

    companion object {
        /**
         * Returns the Device Number for a given Door Zone Number
         * @param zoneNum The Door Zone Number, ie 01, 10, 20, etc...
         * @return If passed 01 or 03, then return 1; else divide zoneNum by 10 and return that
         */
        fun zoneNumberToDeviceNumber(zoneNum: Int?): Int? =
            if (zoneNum in setOf(1, 3)) 1 else zoneNum?.div(10)

        /**
         * Zones ending in 1 report door status and zones ending in 3 are custom inputs. Device 1
         * uses zones 1 and 3.
         */
        val doorStatusZoneNumbers = setOf(1, 21, 31, 41, 51, 61, 71, 81)
        val customInputZoneNumbers = setOf(3, 23, 33, 43, 53, 63, 73, 83)
    }

    override fun extract(json: JSONObject) {
        super.extract(json)
        this.id = json.optInt("id")
        // "number" must be an integer string. A missing value becomes "", and toInt throws
        // NumberFormatException.
        this.number = json.optString("number", "").toInt()
        this.recordNum = json.optInt("record_number")
        this.panelId = json.optInt("panel_id")
        this.active = json.optBoolean("active")
        this.siteNumber = json.optInt("site_door_number")
        this.siteId = json.optInt("site_id")
        // Spaces become underscores and letters are upper-cased to match the enum constant names.
        // A missing or unknown value makes valueOf throw, which falls back to UNKNOWN.
        this.intendedUsage = try { ControlSystem.IntendedUsage.valueOf(json.optString("intended_usage").replace(" ", "_").toUpperCase()) }
                        catch (e: IllegalArgumentException) { ControlSystem.IntendedUsage.UNKNOWN }
    }

    /**
     * Simple compare for dirty/update checking
     * @param other Door to compare
     * @return True if doors are identical and not dirty, otherwise false
     */
    fun isEqual(other: SiteDoor): Boolean {
        if (this.id != other.id) return false
        if (this.panelId != other.panelId) return false
        if (this.recordNum != other.recordNum) return false
        if (this.active != other.active) return false
        if (this.siteNumber != other.siteNumber) return false
        if (this.siteId != other.siteId) return false

        return true
    }

    override fun match(term: String) = super.match(term)

    /**
     * Permissions are looked up by door id. With no current authority or no entry for the door,
     * permission is denied.
     */
    override fun canLockUnlock() = (SiteManager.currentAuthority?.doorPermsLockUnlock?.get(this.id) == true)
    override fun canAccess() = (SiteManager.currentAuthority?.doorPermsAccess?.get(this.id) == true)

    fun findZoneStatus(zones: List<SiteZoneStatus>) {
        this.doorState = zones.firstOrNull {
            // Door 1 reads zone 1, door 2 reads zone 21, and door 8 reads zone 81. If no zone
            // matches on this panel, the state is UNKNOWN.
            val zoneNum = if (this.number == 1) 1 else (this.number * 10) + 1
            it.panelId == panelId && it.number == zoneNum
        }?.doorStatus ?: SiteZoneStatus.DoorState.UNKNOWN
    }
}
