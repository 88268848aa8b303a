/*
 * Sends the activity's room to RoomsManager.update, which saveRoom runs in edit mode.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.RoomsManager

suspend fun RoomActivity.saveRoomUpdate() = RoomsManager.update(room)
