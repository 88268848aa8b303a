/*
 * Fetches one channel by passing it to the manager's getChannel, which may return null.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.video_models.VideoChannel

suspend fun VideoManager.fetchChannel(channel: VideoChannel): VideoChannel? {
    return getChannel(channel)
}
