/*
 * Saves the room open in RoomActivity, disabling the save button and showing a spinner while it
 * works. In edit mode the hot spot saves and the room update run together, and the activity closes
 * only if all of them succeed. In create mode the room needs an image, which is taken from the
 * camera view when a camera is set. An APIError shows an alert and turns the save button back on
 * so the user can retry.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.RoomsManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.unspin

suspend fun RoomActivity.saveRoom() {
    saveButton.isEnabled = false
    room.name = nameField.text.toString()
    room.setCameraCoords(camera?.state?.pan, camera?.state?.tilt)
    SpinnerManager.spin(roomView)
    if (mode != RoomActivity.Mode.CREATE) {
        // Hot spot changes and the room update are awaited together
        val saveFutures = saveHotspots(room.id, room.hotSpots)
        saveFutures.add { saveRoomUpdate() }
        try {
            awaitAll(*saveFutures.toTypedArray())
            finish()
        } catch (error: APIError) {
            DialogHelper.alert(this, error.message)
            SpinnerManager.unspin(roomView)
            saveButton.isEnabled = true
        }
    } else {
        if (room.cameraId != null) {
            room.image = cameraViewController!!.image
        }
        // Reached when no camera is set and the room has no image, or when the camera view gave
        // none.
        if (room.image == null) {
            DialogHelper.alert(this, R.string.room_missing_photo)
            roomView.unspin()
            saveButton.isEnabled = true
            return
        }
        try {
            RoomsManager.uiCreate(room)
            // Drops the image reference once the room has been created.
            room.image = null
            finish()
        } catch (error: APIError) {
            saveButton.isEnabled = true
            DialogHelper.alert(this, error.message)
        } finally {
            SpinnerManager.unspin(roomView)
        }
    }
}
