/*
 * Base lock event for Moshi; timestamp maps to the JSON key timeStamp, and BatteryEvent extends
 * this open class.
 */
package com.nortafen.sdk.residential.network.client.locks

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
open class Event(
    @Json(name = "event") val event: Int,
    @Json(name = "count") val count: Int,
    @Json(name = "userId") val userId: String,
    @Json(name = "timeStamp") val timestamp: Long
)
