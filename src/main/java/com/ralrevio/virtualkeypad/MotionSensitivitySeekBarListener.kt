/*
 * Snaps the motion-sensitivity slider to multiples of the activity's step size while it is
 * dragged. When the drag ends, the value is stored in the motion info and saved.
 */
package com.ralrevio.virtualkeypad

import android.widget.SeekBar
import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager
import kotlin.math.roundToInt

class MotionSensitivitySeekBarListener(val activity: HikDoorbellSettingsActivity): SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The label only changes on exact multiples of the step, so values between steps are never
        // shown.
        if(progress % activity.sensitivityStepSize == 0) {
            activity.senseValue.setText(progress.toString())
        }
        // Rounds to the nearest step. With step 5, a progress of 7 becomes 5 and 8 becomes 10. The
        // new progress calls this method again with the snapped value, which then updates the
        // label.
        seekBar?.progress = (progress.toFloat() / activity.sensitivityStepSize).roundToInt() * activity.sensitivityStepSize
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // do nothing
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // A null seek bar leaves the sensitivity null here but sends 0 to the manager.
        activity.motionInfo?.sensitivity = seekBar?.progress
        activity.vibe.vibrate(50)
        activity.saveSetting {
            HikvisionDoorbellManager.updateMotionSettings(
                    deviceId = activity.doorbell!!.id,
                    sensitivity = seekBar?.progress ?: 0,
                    systemId = activity.systemId!!,
                    info = activity.motionInfo)
        }
    }
}
