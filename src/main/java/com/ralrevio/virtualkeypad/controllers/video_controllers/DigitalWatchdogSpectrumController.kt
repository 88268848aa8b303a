/*
 * Adds Digital Watchdog behaviour on top of VXGCameraController: high and low resolution toggles,
 * an inflated clips button, and switching between live and playback. The resolution buttons change
 * channel.showHighRes and restart the stream. When a stream ends, onPlayEnd acts on the pending
 * state. TO_LIVE or ERROR replays the live URL. TO_PLAYBACK asks the server for a playback URL at
 * currentViewTime and plays that. onPlayStart labels the date view as live or "view live".
 */
package com.ralrevio.virtualkeypad.controllers.video_controllers

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.EagleEyeClipsPlaybackActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.API
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyVideoChannel

import org.jetbrains.anko.startActivity

class DigitalWatchdogSpectrumController(val activity: ApplicationActivity, parent: ViewGroup, override val channel: ThirdPartyVideoChannel)
    : VXGCameraController(parent, channel) {
    override fun getDateTimeZone() = channel.device?.dateTimeZone
    val clipsButton : View?
    init {
        Logger.log(Logger.Level.ANALYTICS, "Video", "View Camera Stream Digital Watchdog")
       // Each toggle gives a 25 ms vibration and stores the choice on the channel, where onPlayEnd
       // reads it when picking a URL, then restarts.
       highResView?.setOnClickListener {
            vibe?.vibrate(25)
            channel.showHighRes = true
            restart()
        }
        lowResView?.setOnClickListener {
            vibe?.vibrate(25)
            channel.showHighRes = false
            restart()
        }
        // The layout is inflated without attaching, then added to controlsLayout; if
        // controlsLayout is null the clips button is never shown.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.eagle_eye_clips, parent, false)
        clipsButton = view.findViewById(R.id.clips_button)

            clipsButton?.setOnClickListener {
                activity.startActivity<EagleEyeClipsPlaybackActivity>("camera" to channel)
            }

        controlsLayout?.addView(view)
        this.dateLayout?.visibility = View.VISIBLE
        // The clips button is wired above but hidden here, and the start time view inside the date
        // layout is hidden too.
        this.clipsButton?.visibility = View.GONE
        this.dateLayout?.findViewById<View>(R.id.start_time_view)?.visibility = View.GONE
        this.streamControlLayout?.visibility = View.INVISIBLE
        this.aspectRatioView.setOnClickListener {  }       // Swallow clicks on the video view
    }
    override fun onPlayStart() {
        super.onPlayStart()
        when (state) {
            VXGCameraControllerInterface.State.LIVE -> this.dateTimeView?.setText(R.string.live)
            else -> this.dateTimeView?.setText(R.string.view_live)
        }
    }
    override fun onPlayEnd() {
        super.onPlayEnd()
        timer.cancel()
        when (state) {
            // An error falls back to live, as a live request does, by replaying the live stream.
            VXGCameraControllerInterface.State.TO_LIVE, VXGCameraControllerInterface.State.ERROR -> {
                state = VXGCameraControllerInterface.State.LIVE
                // High resolution uses streamUrl, otherwise subStreamUrl; both are null when the
                // channel has no first stream protocol.
                play(if (channel.showHighRes) channel.getFirstStreamProtocol()?.streamUrl else channel.getFirstStreamProtocol()?.subStreamUrl)
            }
            VXGCameraControllerInterface.State.TO_PLAYBACK -> {
                uiTryTo {
                    val url = if (channel.showHighRes) channel.getFirstStreamProtocol()?.playbackUrl else channel.getFirstStreamProtocol()?.playbackSubUrl
                    val builder = Uri.parse(url).buildUpon()
                    // starttime is currentViewTime formatted as year, month, day, a literal T,
                    // then hours, minutes and seconds.
                    builder.appendQueryParameter("starttime", currentViewTime?.toString("YMMdd'T'HHmmss"))
                    val playbackUrl = builder.build().toString()
                    // The server's reply is parsed as a plain string, which is then played as the
                    // video URL.
                    val videoUrl = APIParser.parse({
                        API.get(playbackUrl, mapOf())
                    }, APIParser.stringValueParser)
                    state = VXGCameraControllerInterface.State.PLAYBACK
                    play(videoUrl)
                }
            }
            else -> {
            }
        }
    }

    override fun onTick() {
    }
}
