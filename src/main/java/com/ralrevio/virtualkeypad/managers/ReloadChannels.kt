/*
 * Refetches every cached channel, and the doorbell if one is set, all at the same time, waits for
 * them all to finish, then returns a new list of the channels that remain.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import com.ralrevio.virtualkeypad.models.video_models.VideoDevice
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

suspend fun VideoManager.reloadChannels(panelId: Int): List<VideoChannel> = kotlinx.coroutines.coroutineScope {
    get(panelId)
    val promises = mutableListOf<Deferred<*>>()
    for (channel in channels.values) {
        promises.add(async { fetchChannel(channel) })
    }
    // Checking here keeps the doorbell fetch from failing on a missing doorbell when it is
    // launched.
    if (doorbell != null) {
        promises.add(async { fetchDoorbellChannel() })
    }
    promises.awaitAll()
    // Offline channels of HIKVISION_NVR_2 devices are dropped
    channels = channels.filterValues { channel: VideoChannel -> channel.device?.cameraType != VideoDevice.CameraType.HIKVISION_NVR_2 || channel.online }.toMutableMap()
    // Copies the values into a new ArrayList, so callers never hold a live view of the map.
    return@coroutineScope ArrayList(channels.values)
}
