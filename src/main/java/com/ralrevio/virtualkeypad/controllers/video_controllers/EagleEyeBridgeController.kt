/*
 * Adapts the shared camera controller for a third-party channel. Setup adds a clips button that
 * opens a playback activity with the channel, and picks whether the date bar or the clips button
 * shows from the channel's capture mode. When a stream ends, a pending TO_LIVE or TO_PLAYBACK
 * state becomes LIVE or PLAYBACK and the matching URL is played. Any error falls back to the live
 * stream.
 */
package com.ralrevio.virtualkeypad.controllers.video_controllers

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ralrevio.virtualkeypad.EagleEyeClipsPlaybackActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.SharedVideoManager
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyVideoChannel
import org.jetbrains.anko.startActivity
import org.joda.time.DateTimeZone
import veg.mediaplayer.sdk.MediaPlayerConfig

class EagleEyeBridgeController(val activity: Activity, parent: ViewGroup,
                               override val channel: ThirdPartyVideoChannel
) : VXGCameraController(parent, channel) {

    private val dateTimeZone: DateTimeZone?
    override fun getDateTimeZone() = dateTimeZone
    val clipsButton: View?

    init {
        Logger.log(Logger.Level.ANALYTICS, "Video", "View Camera Stream EagleEye")

        // Null when the channel has no device or the device has no time zone.
        dateTimeZone = channel.device?.dateTimeZone

        val clipsView = LayoutInflater.from(parent.context).inflate(R.layout.eagle_eye_clips, parent, false)
        clipsButton = clipsView.findViewById(R.id.clips_button)
        clipsButton?.setOnClickListener({
            activity.startActivity<EagleEyeClipsPlaybackActivity>("camera" to channel)
        })
        controlsLayout?.addView(clipsView)

        // Any mode other than ALWAYS, including missing settings, hides the date bar and offers
        // clips instead.
        if (channel.settings?.videoCaptureMode != ThirdPartyVideoChannel.Settings.CaptureMode.ALWAYS) {
            dateLayout?.visibility = View.GONE
            clipsButton?.visibility = View.VISIBLE
        } else {
            dateLayout?.visibility = View.VISIBLE
            clipsButton?.visibility = View.GONE
        }
        streamControlLayout?.visibility = View.INVISIBLE

        // Taps on the video view are consumed and do nothing
        aspectRatioView.setOnClickListener({})
    }

    override fun configure(uri: String): MediaPlayerConfig {
        // Keeps the base configuration and changes only the connection timeout.
        val config = super.configure(uri)
        config.connectionTimeout = 60000
        return config
    }

    override fun onPlayEnd() {
        super.onPlayEnd()

        timer.cancel()

        // Only the two pending states start a new stream; in any other state playback simply
        // stops.
        if (state == VXGCameraControllerInterface.State.TO_LIVE) {
            state = VXGCameraControllerInterface.State.LIVE

            play(channel.streamUrl)
        } else if (state == VXGCameraControllerInterface.State.TO_PLAYBACK) {
            state = VXGCameraControllerInterface.State.PLAYBACK

            // Recorded playback restarts from currentViewTime using the URL that
            // SharedVideoManager builds.
            play(SharedVideoManager.startPlayback(channel, currentViewTime))
        }
    }

    override fun onPlayStart() {
        super.onPlayStart()

        // Jumping forward is offered only during recorded playback, while jumping back is always
        // offered.
        jumpForwardView?.visibility = if (state == VXGCameraControllerInterface.State.PLAYBACK) View.VISIBLE else View.INVISIBLE
        jumpBackwardView?.visibility = View.VISIBLE
    }

    override fun onError() {
        super.onError()

        // The state is reset to LIVE whatever it was before, so an error never retries recorded
        // playback.
        state = VXGCameraControllerInterface.State.LIVE

        play(channel.streamUrl)
    }

}
