/*
 * Carries a command code and optional device states as a JSON body under the keys "command" and
 * "deviceStates".
 */
package com.nortafen.sdk.residential.network.rpu

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.nortafen.sdk.residential.network.common.model.DeviceState

@JsonClass(generateAdapter = true)
data class RpuCommand(
    @Json(name = "command")
    val command: Int,
    @Json(name = "deviceStates")
    val deviceStates: List<DeviceState>?
)
