package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.managers.UserAuthorityManager

import org.json.JSONArray
import org.json.JSONObject

/**
 * A [GuestArmedStatus] is a simple wrapper around an [AreaArmedStatus]
 * whose area statuses are marked as [GuestArea]s.
 */
class GuestArmedStatus : AreaArmedStatus() {
    /**
     * [GuestArea] extracts its data in the same way as an
     * [AreaArmedStatus.Area], but returns different arming and disarming levels.
     */
    inner class GuestArea(o: JSONObject) : AreaArmedStatus.Area(o) {
        /**
         * Example: area 5 gives offset 1 and "5,4"; area 3 gives offset 2 and "3,2,1"; area 4
         * gives just "4".
         */
        override fun armLevels(): String {
            // This area and the areas below it within its group of three,
            // counting down from this area
            val offset = (number - 1) % 3
            return (0..offset).map { number - it }.joinToString(",")
        }

        /**
         * Example: area 4 gives offset 0 and "4,5,6"; area 5 gives "5,6"; area 3 gives just "3".
         */
        override fun disarmLevels(): String {
            // This area and the areas above it within its group of three,
            // counting up from this area
            val offset = (number - 1) % 3
            return (0..(2 - offset)).map { number + it }.joinToString(",")
        }
    }

    override fun extract(o: JSONObject) {
        super.extract(o)

        // A missing "area_statuses" yields an empty array, and the result replaces whatever the
        // superclass extracted with GuestArea instances.
        areaStatuses = (o.optJSONArray("area_statuses") ?: JSONArray()).let { arr ->
            Array<AreaArmedStatus.Area>(arr.length()) { i -> GuestArea(arr.getJSONObject(i)) }
        }

        val armableAreas = UserAuthorityManager.armableAreas
        val disarmableAreas = UserAuthorityManager.disarmableAreas
        // With both authority lists null every area is kept; otherwise an area needs to appear in
        // either list.
        areaStatuses
            .filter { area ->
                (armableAreas == null && disarmableAreas == null)
                        || (armableAreas != null && armableAreas.contains(area.number))
                        || (disarmableAreas != null && disarmableAreas.contains(area.number))
            }
            // put these filtered statuses into the map
            .forEach { limitedAreaStatusMap[it.number] = it }
    }
}
