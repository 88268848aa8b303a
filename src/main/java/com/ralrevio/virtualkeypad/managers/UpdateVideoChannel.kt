/*
 * Sends an edited third-party video channel to the shared video API under the given channel id.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.SharedVideoAPI
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyVideoChannel

internal suspend fun updateVideoChannel(videoChannelId: Int, videoChannel: ThirdPartyVideoChannel) =
        SharedVideoAPI.updateVideoChannel(videoChannelId, videoChannel)
