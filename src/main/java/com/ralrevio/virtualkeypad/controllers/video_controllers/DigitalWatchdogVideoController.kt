/*
 * Configures a first-party RTSP player for Digital Watchdog cameras. It keeps the parent's
 * configuration for the URI but sets both connection detection time and buffering time to 10000.
 */
package com.ralrevio.virtualkeypad.controllers.video_controllers

import android.view.ViewGroup

import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel

import veg.mediaplayer.sdk.MediaPlayerConfig

class DigitalWatchdogVideoController(
    activity: ApplicationActivity,
    parent: ViewGroup,
    channel: VideoChannel) :
    FirstPartyRSTPCameraController(activity, parent, channel) {

    override fun configure(uri: String): MediaPlayerConfig {
        val config = super.configure(uri)
        config.setConnectionDetectionTime(10000)
        config.setConnectionBufferingTime(10000)
        return config
    }
}
