/*
 * Drives the microphone volume slider on the doorbell settings screen: the label tracks every
 * move, and only on release is the volume stored, a vibration given and the value sent through the
 * activity's save wrapper.
 */
package com.ralrevio.virtualkeypad

import android.widget.SeekBar

import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager

class MicSeekBarListener(private val activity: HikDoorbellSettingsActivity) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        activity.micValue.text = progress.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // A null SeekBar yields volume 0. micInfo is updated before the save, so the object passed
        // below already holds the new volume.
        activity.micInfo?.volume = seekBar?.progress ?: 0
        activity.vibe.vibrate(50)

        // Requires doorbell and systemId to be set, since the !! unwraps throw otherwise.
        activity.saveSetting {
            HikvisionDoorbellManager.updateMicSettings(
                activity.doorbell!!.id,
                activity.systemId!!,
                seekBar?.progress ?: 0,
                activity.micInfo
            )
        }
    }
}
