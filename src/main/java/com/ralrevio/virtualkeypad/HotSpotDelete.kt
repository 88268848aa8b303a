/*
 * Deletes a hot spot through HotSpotManager, passing the receiver Int and the spot's id.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.HotSpotManager
import com.ralrevio.virtualkeypad.models.HotSpot

suspend fun Int.deleteHotSpotFromRoom(spot: HotSpot) = HotSpotManager.delete(this, spot.id)
