/*
 * Plays an OpenEye DVR channel through the VXG player with longer connection and buffering times.
 * The high- and low-res buttons flip channel.showHighRes and restart the stream. That flag later
 * picks the main or the sub playback URL of the first MP4 protocol. onPlayEnd moves a pending live
 * or playback switch, or an error, into the settled state and replays the matching URL.
 */
package com.ralrevio.virtualkeypad.controllers.video_controllers

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyVideoChannel
import veg.mediaplayer.sdk.MediaPlayerConfig

class OpenEyeDvrController(parent: ViewGroup, override val channel: ThirdPartyVideoChannel) : VXGCameraController(parent, channel) {
    init {
        Logger.log(Logger.Level.ANALYTICS, "Video", "View Camera Stream OpenEye")
    }

    private val dateTimeZone = channel.device?.dateTimeZone

    init {
        // A short vibration, then the quality flag changes and the stream restarts, so later
        // playback URLs follow the new setting.
        highResView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                vibe?.vibrate(25)
                channel.showHighRes = true
                restart()
            }
        })

        lowResView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                vibe?.vibrate(25)
                channel.showHighRes = false
                restart()
            }
        })
    }

    override fun getDateTimeZone() = dateTimeZone

    override fun configure(uri: String): MediaPlayerConfig = super.configure(uri).apply {
        // Both times are raised to 10000 on top of the base configuration.
        connectionDetectionTime = 10000
        connectionBufferingTime = 10000
    }

    override fun onPlayStart() {
        super.onPlayStart()
        // Unlike the Hikvision controllers, jump forward depends only on being in playback, not on
        // resolution.
        jumpForwardView?.visibility = if (state == State.PLAYBACK) View.VISIBLE else View.INVISIBLE
    }

    override fun onPlayEnd() {
        super.onPlayEnd()
        timer.cancel()

        when (state) {
            State.TO_LIVE, State.ERROR -> {
                state = State.LIVE
                play(channel.streamUrl)
            }
            State.TO_PLAYBACK -> {
                state = State.PLAYBACK

                val playbackUrl = Uri.parse(if (channel.showHighRes) channel.getFirstMp4Protocol()?.playbackUrl else channel.getFirstMp4Protocol()?.playbackSubUrl).buildUpon()
                        .appendQueryParameter("starttime", currentViewTime?.toString("YMMdd'T'HHmmss'Z'"))
                        .build().toString()
                play(playbackUrl)
            }
            else -> {}
        }
    }
}
