/*
 * Requests devices for a device and panel id, waits for the reply and parses it into a list of
 * VideoDevice objects.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.VideoDeviceAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.models.video_models.VideoDevice

suspend fun loadVideoDevice(deviceId: Int, panelId: Int): List<VideoDevice> {
    val deferred = VideoDeviceAPI.get(deviceId, panelId)
    return try {
        APIParser.v2ArrayParser.parse(
            deferred.await(),
            VideoDevice::class.java
        )
    } catch (ex: Exception) {
        // Any failure while waiting or parsing is rethrown as the error that APIParser.errorFor
        // builds.
        throw APIParser.errorFor(ex)
    }
}
