/*
 * Plays a Hikvision NVR channel through the VXG player, sending each URL through
 * ProxyManager.verifiedProxy before opening it. onPlayEnd runs a small state machine: a pending
 * switch to live, a pending switch to playback, or an error sets the settled state and then calls
 * play with the matching URL. onPlayStart reads that state to show or hide the jump buttons.
 * Playback times use a fixed-offset zone derived from the device settings.
 */
package com.ralrevio.virtualkeypad.controllers.video_controllers

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.RailsTimeZoneHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ProxyManager
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import java.util.concurrent.TimeUnit
import org.joda.time.DateTimeZone

class HikvisionNVR2Controller(parent: ViewGroup, override val channel: VideoChannel) : VXGCameraController(parent, channel) {
    init {
        Logger.log(Logger.Level.ANALYTICS, "Video", "View Camera Stream SecureCom")
    }

    /**
     * Null URLs are ignored. While the stream opens, the spinner shows and the stream and error
     * views are hidden. The second lambda reports the error through onError.
     */
    override fun play(url: String?): CameraControllerInterface = apply {
        url?.let { playUrl ->
            uiTryTo({
                playUrl.let { sanitizedUrl ->
                    val streamUrl = ProxyManager.verifiedProxy(channel, sanitizedUrl)
                    stream.Open(configure(streamUrl), callback)
                    spinner.visibility = View.VISIBLE
                    stream.visibility = View.INVISIBLE
                    errorView.visibility = View.GONE
                }
            }, {
                onError()
                true
            }, { })
        }
    }

    override fun onPlayStart() {
        super.onPlayStart()
        // Jump forward shows only during high-res playback. Jump backward shows in high res,
        // whether the stream is live or in playback.
        jumpForwardView?.visibility = if (channel.showHighRes && state == State.PLAYBACK) View.VISIBLE else View.INVISIBLE
        jumpBackwardView?.visibility = if (channel.showHighRes) View.VISIBLE else View.INVISIBLE
    }

    override fun onPlayEnd() {
        super.onPlayEnd()
        timer.cancel()

        // The state is set before play so that the following start callback sees LIVE or PLAYBACK.
        // Other states end without restarting a stream.
        when (state) {
            State.TO_LIVE, State.ERROR -> {
                state = State.LIVE
                play(channel.streamUrl)
            }
            State.TO_PLAYBACK -> {
                state = State.PLAYBACK

                val playbackUrl = Uri.parse(channel.playbackUrl).buildUpon()
                        .appendQueryParameter("starttime", currentViewTime?.toString("YMMdd'T'HHmmss'Z'"))
                        .build().toString()
                play(playbackUrl)
            }
            else -> {}
        }
    }

    // Fixed-offset zone; one hour is subtracted unless the device observes daylight saving
    override fun getDateTimeZone() = try {
        val rails = RailsTimeZoneHelper.getTimeZone(channel.device?.timeZone)
        // The offset stays in milliseconds. For example, -18,000,000 stays -18,000,000, or
        // -21,600,000 without daylight saving, and 19,800,000 (5.5 h) is kept as is.
        val offset = rails.getOffset(null).toLong() - if (channel.device?.daylightSaving ?: false) 0L else TimeUnit.HOURS.toMillis(1)
        DateTimeZone.forOffsetMillis(offset.toInt())
    } catch (ignored: Exception) {
        DateTimeZone.getDefault()
    }

    override fun showDateDialog() {
        // Low-resolution channels get an alert instead of the date picker, so playback can only
        // start in high res.
        if (!channel.showHighRes) {
            DialogHelper.alert(context, com.ralrevio.virtualkeypad.R.string.low_res_unsupported)
        } else {
            super.showDateDialog()
        }
    }
}
