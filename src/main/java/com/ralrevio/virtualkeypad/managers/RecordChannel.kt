/*
 * Triggers a channel by its id through VideoChannelAPI and returns whatever that call returns.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.VideoChannelAPI
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel

suspend fun VideoManager.recordChannel(channel: VideoChannel) = VideoChannelAPI.trigger(channel.id)
