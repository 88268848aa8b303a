package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyVideoDevice

// Waits for the cached device request of this control system and manufacturer and appends its result.
suspend internal fun collectManufacturerDevices(
        manufacturer: ThirdPartyVideoDevice.Manufacturer,
        controlSystemId: Int,
        toReturn: MutableList<ThirdPartyVideoDevice>
) {
    // Appends rather than replaces, so calls for several manufacturers build up one list.
    toReturn.addAll(SharedVideoManager.manufacturerDevicePromises.get(Pair(controlSystemId, manufacturer)))
}
