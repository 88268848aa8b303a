/*
 * Adds no members. A Hikvision RTSP channel is played by FirstPartyRSTPCameraController, which
 * receives the activity, parent and channel unchanged.
 */
package com.ralrevio.virtualkeypad.controllers.video_controllers

import android.view.ViewGroup
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel

class HikvisionRTSPVideoController(activity: ApplicationActivity, parent: ViewGroup, channel: VideoChannel) : FirstPartyRSTPCameraController(activity, parent, channel)
