package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.SharedVideoAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyVideoDevice

/**
 * Refresh `device` on the server and parse the response into a new device.
 *
 * @param device The device to be refreshed.
 */
internal suspend fun refreshVideoDevice(device: ThirdPartyVideoDevice) {
    val resp = SharedVideoAPI.refreshVideoDevice(device.id)
    val parser = APIParser.plainSingletonParser
    try {
        // Request failures from await() are caught here as well as parse failures, so both are
        // rethrown as APIParser errors.
        parser.parse(resp.await(), ThirdPartyVideoDevice::class.java.newInstance())
    } catch (e: Exception) {
        throw APIParser.errorFor(e)
    }
}
