/*
 * Fetches the manager's doorbell channel through getChannel, and throws if no doorbell is set.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.video_models.VideoChannel

suspend fun VideoManager.fetchDoorbellChannel(): VideoChannel? {
    return getChannel(doorbell!!)
}
