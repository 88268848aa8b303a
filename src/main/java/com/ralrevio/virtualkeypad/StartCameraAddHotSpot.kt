/*
 * Lets callers add a hot spot at x, y through RoomActivity's addHotSpot.
 */
package com.ralrevio.virtualkeypad

suspend fun RoomActivity.addHotSpotAt(x: Int, y: Int) = addHotSpot(x, y)
