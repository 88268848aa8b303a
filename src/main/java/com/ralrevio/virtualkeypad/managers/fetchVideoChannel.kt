/*
 * Requests a channel from SharedVideoAPI using only the passed channel's id and returns that
 * result.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.SharedVideoAPI
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyVideoChannel

suspend internal fun fetchVideoChannel(videoChannel: ThirdPartyVideoChannel) = SharedVideoAPI.getVideoChannel(videoChannel.id)
