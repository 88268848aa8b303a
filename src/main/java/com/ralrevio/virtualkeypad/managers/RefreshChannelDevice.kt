/*
 * Refreshes one device by passing it straight to the manager's refreshDevice.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.video_models.VideoDevice

suspend fun VideoManager.refreshChannelDevice(device: VideoDevice) {
    refreshDevice(device)
}
