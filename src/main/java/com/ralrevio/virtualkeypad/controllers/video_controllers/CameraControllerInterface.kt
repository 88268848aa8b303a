/*
 * Base for camera player controllers. Subclasses supply play, which returns the controller so
 * calls can be chained, and setViewMode. This class holds the shared view references, the
 * coroutine scope lifecycle and an isPlaying flag. The flag is set by onPlayStart and cleared by
 * onPlayEnd and onError.
 */
package com.ralrevio.virtualkeypad.controllers.video_controllers

import android.view.View
import android.view.ViewGroup

import com.ralrevio.virtualkeypad.controllers.Controller
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive

abstract class CameraControllerInterface : Controller() {
    val TAG = "media_player"
    abstract fun play (url : String?) : CameraControllerInterface
    abstract fun setViewMode(showFullControls: Boolean)
    lateinit var aspectRatioView: AspectRatioFrameLayout
    lateinit var spinner: View
    lateinit var errorView: View
    var controlsLayout: ViewGroup? = null
    /**
     * Cancelling localScope stops its outstanding coroutines. Any exception thrown by cancel is
     * swallowed, so teardown carries on.
     */
    open fun onDestroy () {
        try {
            localScope?.cancel()
        } catch (e: Exception) {

        }
    }
    open fun onStart () {
        // A new Main-dispatcher scope is created only when none exists or the old one is no longer
        // active. So onStart after onDestroy gives working coroutines again.
        if (localScope?.isActive != true) {
            localScope = CoroutineScope(Dispatchers.Main)
        }
    }
    open fun hideControls() {
        this.controlsLayout?.visibility = View.GONE
    }

    var isPlaying = false

    open fun onPlayStart () {
        isPlaying = true
    }

    open fun onPlayPlay () {
    }

    open fun onPlayPause () {
    }

    open fun onPlayEnd () {
        isPlaying = false
    }

    open fun onError () {
        isPlaying = false
    }

    open fun onContentEnd () {
    }
}
