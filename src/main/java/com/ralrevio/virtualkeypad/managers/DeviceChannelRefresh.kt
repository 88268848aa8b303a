/*
 * Packages a channel refresh for one device as a suspendable callable delegating to VideoManager.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.video_models.VideoDevice

class DeviceChannelRefresh(private val device: VideoDevice) {
    suspend operator fun invoke() {
        VideoManager.refreshDeviceChannels(device)
    }
}
