/*
 * Moves the camera sliders to the room's stored camera coordinates, and throws if the controller
 * or either coordinate is null.
 */
package com.ralrevio.virtualkeypad

suspend fun RoomActivity.adjustCameraSliders() {
    cameraSliderController!!.adjustSliders(room.cameraXCoordinate!!, room.cameraYCoordinate!!)
}
