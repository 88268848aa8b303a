/*
 * Shows camera frames in an ImageView, updating the view as soon as image is assigned.
 */
package com.ralrevio.virtualkeypad.controllers.video_controllers

import android.graphics.Bitmap
import android.widget.ImageView

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel

class CameraImageViewController(v : ImageView, channel: VideoChannel) :
        CameraViewController<ImageView>(v, channel) {
    override var image: Bitmap? = null
        set(value) {
            field = value
            // A null bitmap shows the unable_to_load_image drawable instead of leaving the
            // previous frame on screen.
            if (field == null) {
                view.setImageResource(R.drawable.unable_to_load_image)
            } else {
                view.setImageBitmap(value)
            }
        }
}
