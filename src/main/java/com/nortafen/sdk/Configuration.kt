/*
 * Immutable setup bundle; compatibility scheduling defaults to on and the device model to its
 * default.
 */
package com.nortafen.sdk

import android.app.Notification
import android.content.Context
import com.nortafen.sdk.common.compatibility.model.DeviceModel

data class Configuration(
    val context: Context,
    val applicationInfo: ApplicationInfo,
    val persistentNotification: Notification,
    val isCompatibilitySchedulingEnabled: Boolean = true,
    val deviceModel: DeviceModel = DeviceModel.default
)
