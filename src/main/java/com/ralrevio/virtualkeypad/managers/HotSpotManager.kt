/*
 * Fetches and parses a room's hot spots through HotSpotAPI by room id and records each result in
 * hotSpotMap. After a create, a delete or a control-system change, it clears the Polyssory loader.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HotSpotAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Polyssory
import com.ralrevio.virtualkeypad.models.HotSpot

object HotSpotManager {
    var hotSpotMap: MutableMap<Int, List<HotSpot>>? = HashMap()

    var hotSpotPromises = Polyssory<Int, List<HotSpot>> { id ->
        val data = try {
            APIParser.responseArrayParser.parse(HotSpotAPI.get(id).await(), HotSpot::class.java)
        } catch (e: Exception) {
            // Network and parse failures alike are rethrown as whatever APIParser.errorFor returns
            // for them.
            throw APIParser.errorFor(e)
        }
        // Written only after a successful parse, keyed by room id.
        hotSpotMap!![id] = data

        data
    }

    init {
        // Flush cache if control system changed.
        ControlSystemsManager.onChange { _, _ ->
            hotSpotPromises.clear()
        }
    }

    //region API
    suspend fun get(roomId: Int): List<HotSpot> {
        return hotSpotPromises.get(roomId)
    }

    suspend fun make(roomId: Int, hotSpot: HotSpot): HotSpot {
        HotSpotAPI.create(roomId, hotSpot.jsonify()).await()
        // Runs only after the create call returns. If await throws, nothing is cleared, and the
        // caller's own hotSpot object is returned.
        hotSpotPromises.clear()
        return hotSpot
    }

    suspend fun delete(roomId: Int, roomsHotSpotId: Int) {
        HotSpotAPI.delete(roomId, roomsHotSpotId).await()
        hotSpotPromises.clear()
    }
    //endregion
}
