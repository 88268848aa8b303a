/*
 * PlayableVideoStream is the abstract base for a camera stream that can produce a snapshot,
 * refresh itself and start playback into a view, returning a controller or null. Subclasses must
 * declare the resolution and support flags. Availability, clip support and edit support have
 * defaults.
 */
package com.ralrevio.virtualkeypad.models.video_models

import android.graphics.Bitmap
import android.view.ViewGroup

import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.controllers.video_controllers.CameraControllerInterface
import com.ralrevio.virtualkeypad.models.Model

abstract class PlayableVideoStream : Model() {
    open val isAvailable: Boolean = true
    open val supportsClips: Boolean = false
    open fun supportsEdit(): Boolean = false

    abstract val supportsHighRes: Boolean
    abstract val isSupported: Boolean
    abstract val name: String
    abstract suspend fun getSnapshot():Bitmap?
    abstract suspend fun play(panelId:Int,context: ApplicationActivity, parent: ViewGroup): CameraControllerInterface?
    abstract suspend fun refresh()
    abstract var id: Int
    abstract val streamUrl: String?
    open var showHighRes = false
}
