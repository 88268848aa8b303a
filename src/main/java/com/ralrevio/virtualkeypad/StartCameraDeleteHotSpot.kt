/*
 * Lets callers remove a hot spot through RoomActivity's deleteHotSpot.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.models.HotSpot

suspend fun RoomActivity.removeHotSpot(spot: HotSpot) = deleteHotSpot(spot)
