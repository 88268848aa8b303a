/*
 * Shows camera frames as the RoomView's image, wrapping each bitmap in a BitmapDrawable that uses
 * the view's resources.
 */
package com.ralrevio.virtualkeypad.controllers.video_controllers

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import com.ralrevio.virtualkeypad.views.RoomView

class CameraRoomViewController(view: RoomView, camera: VideoChannel) :
        CameraViewController<RoomView>(view, camera) {
    override var image: Bitmap? = null
        set(value) {
            field = value
            // A null bitmap is stored, but the view keeps whatever image it last had.
            if (value != null) {
                view.image = BitmapDrawable(view.resources, value)
            }
        }

}
