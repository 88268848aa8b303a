/*
 * Wires camera controls inside a parent view group to a video channel: a light toggle, clip
 * recording, a link to clip browsing and three pan/tilt presets. Implementers supply the parent,
 * activity, channel and an optional slider controller, and the default methods do the rest.
 * initButtons and initPresets bind listeners, and most of these run their firmware calls inside
 * activity.uiTryTo after checking channel.isAvailable. setLight and resetLight show or hide the
 * light button, and tearDown stops the slider controller.
 */
package com.ralrevio.virtualkeypad.controllers.video_controllers

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.ClipsActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.CameraFirmwareManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import org.apache.commons.lang3.text.StrSubstitutor
import org.jetbrains.anko.startActivity

/**
 * First Party Camera Controller Interface
 */
interface FirstPartyCameraControllerInterface {
    /**
     * Parent view group
     */
    val parent: ViewGroup
    /**
     * Activity
     */
    val activity: ApplicationActivity
    /**
     * Channel video channel
     */
    val channel: VideoChannel
    /**
     * Slider controller (when present)
     */
    var sliderController: CameraSliderController?

    /**
     * Instantiates and assigns button actions
     */
    fun initButtons() {
        // This return also leaves the record and clips buttons unbound when the layout has no
        // light button.
        if (parent.findViewById<View>(R.id.light_button) == null) return

        (parent.findViewById<View>(R.id.light_button) as TextView?)?.setOnClickListener {
            activity.uiTryTo {
                // nothing to toggle without a known state
                if (channel.state == null) return@uiTryTo
                if (channel.isAvailable) {
                    // Sends the inverse of the cached flag, so lit=true sends false. The cached
                    // state stays stale until getState refreshes it, which is why setLight runs
                    // after that call.
                    CameraFirmwareManager.setLight(channel, !channel.state!!.lit)
                    // refresh the state and update the button
                    CameraFirmwareManager.getState(channel)
                    setLight()
                }
            }
        }
        parent.findViewById<View>(R.id.record_button)?.setOnClickListener {
            activity.uiTryTo {
                // The alert is shown before the availability check, so it appears even when
                // recording does not start.
                DialogHelper.alert(activity, R.string.recording_video_clip)
                if (channel.isAvailable) {
                    VideoManager.uiRecord(channel)
                }
            }
        }
        parent.findViewById<View>(R.id.clips_button)?.setOnClickListener {
            // Passes the channel as the "camera" extra, with no availability check.
            activity.startActivity<ClipsActivity>("camera" to channel)
        }
    }


    /**
     * Builds preset buttons
     */
    fun initPresets() {
        if (parent.findViewById<View>(R.id.preset_layout) == null) return

        // if there is neither pan nor tilt, or no movementUrl, hide and do nothing
        val noRanges = channel.panRange.count() == 0 && channel.tiltRange.count() == 0
        // Presets need at least one non-empty range and a movement URL. For example, empty pan and
        // tilt ranges hide the layout even when a URL is set.
        if (noRanges || channel.movementUrl == null) {
            parent.findViewById<View>(R.id.preset_layout)?.visibility = View.GONE
            return
        }
        // show the presets
        parent.findViewById<View>(R.id.preset_layout)?.visibility = View.VISIBLE

        // bind short click actions
        parent.findViewById<View>(R.id.button1)?.setOnClickListener { moveToPreset(1) }
        parent.findViewById<View>(R.id.button2)?.setOnClickListener { moveToPreset(2) }
        parent.findViewById<View>(R.id.button3)?.setOnClickListener { moveToPreset(3) }
        // bind preset programming with a long-click listener
        parent.findViewById<View>(R.id.button1)?.setOnLongClickListener { setPreset(1) }
        parent.findViewById<View>(R.id.button2)?.setOnLongClickListener { setPreset(2) }
        parent.findViewById<View>(R.id.button3)?.setOnLongClickListener { setPreset(3) }
    }

    /**
     * Moves the camera to the assigned preset
     */
    fun moveToPreset(number: Int) {
        activity.uiTryTo {
            if (!channel.isAvailable) return@uiTryTo
            CameraFirmwareManager.moveToPreset(channel, number)
            // Polls the sliders after the move so they show the new position. This is skipped when
            // there is no slider controller.
            sliderController?.pollSliders()
        }

    }

    /**
     * Allows the user to program the desired position
     */
    fun setPreset(number: Int): Boolean {
        activity.uiTryTo {
            if (!channel.isAvailable) return@uiTryTo
            val message = activity.getString(R.string.confirm_camera_position)
            // Replaces ${number} placeholders in the resource text with the preset number, e.g. 2.
            val replacement = StrSubstitutor(hashMapOf("number" to "$number"))
            // The preset is stored only when the confirmation returns true.
            if (DialogHelper.confirm(activity, replacement.replace(message))) {
                CameraFirmwareManager.setPreset(channel, number)
            }
        }
        return true
    }

    /**
     * Update lighting button
     */
    fun setLight() {
        if (channel.state == null || !channel.isAvailable) return
        if (parent.findViewById<View>(R.id.light_button) == null) return

        val lightButton = parent.findViewById<View>(R.id.light_button) as TextView?
        lightButton?.setText(if (channel.state?.lit == true) {
            R.string.ionicon_ios7_sunny
        } else {
            R.string.ionicon_ios7_sunny_outline
        })
        // INVISIBLE keeps the button's layout space, unlike GONE.
        lightButton?.visibility = if (channel.state?.hasLight == true) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Hides light button
     */
    fun resetLight() {
        if (parent.findViewById<View>(R.id.light_button) == null) return
        // Unlike setLight, this does not check state or availability.
        parent.findViewById<View>(R.id.light_button)?.visibility = View.INVISIBLE
    }

    /**
     * Stops the slider controller
     */
    fun tearDown() {
        // Only the slider controller is stopped, and the button listeners stay bound.
        sliderController?.stop()
    }
}
