/*
 * Copies the speaker-volume slider's value into a label on every change. When the user lets go, it
 * stores the volume in the activity's speaker settings, vibrates briefly and saves the volume
 * through saveSetting.
 */
package com.ralrevio.virtualkeypad

import android.widget.SeekBar
import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager

class SpeakerSeekBarListener(val activity: HikDoorbellSettingsActivity): SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        activity.speakerValue.setText(progress.toString())
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // do nothing.
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // If there is no seek bar, the volume is recorded as 0.
        activity.speakerInfo?.volume = seekBar?.progress ?: 0
        activity.vibe.vibrate(50)
        activity.saveSetting {
            HikvisionDoorbellManager.updateSpeakerSettings(
                    deviceId = activity.doorbell!!.id,
                    systemId = activity.systemId!!,
                    volume = seekBar?.progress ?: 0,
                    settings = activity.speakerInfo
            )
        }
    }
}
