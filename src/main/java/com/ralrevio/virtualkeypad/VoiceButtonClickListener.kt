/*
 * Toggles two-way voice talk on the doorbell player once the record-audio permission is granted,
 * and updates the button's look to match.
 */
package com.ralrevio.virtualkeypad

import android.Manifest.permission.RECORD_AUDIO
import android.view.View
import com.ralrevio.virtualkeypad.helpers.Colors
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColor

class VoiceButtonClickListener(private val activity: HikDoorbellViewActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.vibrate()
        activity.require(arrayOf(RECORD_AUDIO), {
            // The flag flips first, so the branch below reads the new value.
            activity.isTalking = activity.isTalking.not()
            activity.voiceButton.backgroundResource = R.drawable.white_circle_background
            activity.voiceButton.textColor = Colors.get(R.color.black_text)
            // The mic icon shows while talking and the muted icon otherwise; a null player leaves
            // only the UI changed.
            if (activity.isTalking) {
                activity.voiceButton.setText(R.string.dmpicon_mic)
                activity.player?.startVoiceTalk()
            }
            else {
                activity.voiceButton.setText(R.string.dmpicon_mic_mute)
                activity.player?.stopVoiceTalk()
            }
        })
    }

}
