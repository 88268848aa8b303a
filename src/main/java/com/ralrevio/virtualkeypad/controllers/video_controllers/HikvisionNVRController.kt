/*
 * Plays a third-party Hikvision NVR channel through the VXG player, using the inherited play. It
 * runs the same end-of-stream state machine as HikvisionNVR2Controller. Unlike that controller, it
 * takes its time zone straight from the device and its playback URL from the channel's first RTSP
 * protocol. Playback and the date picker are again limited to high resolution.
 */
package com.ralrevio.virtualkeypad.controllers.video_controllers

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyVideoChannel

class HikvisionNVRController(parent: ViewGroup,  override val channel: ThirdPartyVideoChannel) : VXGCameraController(parent, channel) {
    init {
        Logger.log(Logger.Level.ANALYTICS, "Video", "View Camera Stream SecureCom")
    }

    /**
     * Read once at construction. It may be null, and then getDateTimeZone returns null.
     */
    private val dateTimeZone = channel.device?.dateTimeZone

    override fun getDateTimeZone() = dateTimeZone

    override fun onPlayStart() {
        super.onPlayStart()
        jumpForwardView?.visibility = if (channel.showHighRes && state == State.PLAYBACK) View.VISIBLE else View.INVISIBLE
        jumpBackwardView?.visibility = if (channel.showHighRes) View.VISIBLE else View.INVISIBLE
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

                // Only the first RTSP protocol's playback URL is used. The view time is appended
                // to it as the starttime query parameter.
                val playbackUrl = Uri.parse(channel.getFirstRtspProtocol()?.playbackUrl).buildUpon()
                        .appendQueryParameter("starttime", currentViewTime?.toString("YMMdd'T'HHmmss'Z'"))
                        .build().toString()
                play(playbackUrl)
            }
            else -> {}
        }
    }

    override fun showDateDialog() {
        if (!channel.showHighRes) {
            DialogHelper.alert(context, com.ralrevio.virtualkeypad.R.string.low_res_unsupported)
        } else {
            super.showDateDialog()
        }
    }
}
