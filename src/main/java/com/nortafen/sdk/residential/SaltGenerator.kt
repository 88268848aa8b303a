package com.nortafen.sdk.residential

import android.content.Context
import android.os.Build
import com.nortafen.sdk.residential.network.DeviceSerialNumberStore

/**
 * Gets the serial number of the phone to use as a salt, or the manufacturer is if there is a
 * reason why the serial number cannot be found.
 */
fun makeSaltGenerator(context: Context): () -> String = {
    DeviceSerialNumberStore.initialize(context)
    val serialNumber = if (DeviceSerialNumberStore.isStored()) {
        // Each call of the returned lambda initializes the store again. Without a stored serial,
        // Build.MANUFACTURER becomes the salt.
        DeviceSerialNumberStore.getSerialNumber()
    } else {
        null
    }
    serialNumber ?: Build.MANUFACTURER
}
