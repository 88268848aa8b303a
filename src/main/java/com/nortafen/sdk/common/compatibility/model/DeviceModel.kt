package com.nortafen.sdk.common.compatibility.model

import android.os.Build
import com.nortafen.sdk.support.logging.Unilog

/**
 * Provides a representation of a device model capable of providing hardware-specific metadata.
 *
 * @param name assigned to group (some) similar-enough devices together.
 */
data class DeviceModel(
    val name: String
) {

    companion object {

        /** The model for the current device, taken from [Build.MODEL]. */
        @JvmStatic
        val default: DeviceModel
            get() {
                // Build.MODEL reaches Kotlin as a nullable platform type. This check keeps name
                // non-null.
                var model = Build.MODEL
                if (model == null) {
                    // Fall back to a placeholder name when the build gives no model.
                    Unilog.w("Unspecified Build.MODEL detected. ${Build.FINGERPRINT}")
                    model = "Unknown"
                }
                // The getter builds a new DeviceModel on every access and caches nothing.
                return DeviceModel(model)
            }
    }
}
