/*
 * Holds one device state entry, an integer type and a string value, mapped to the same JSON keys
 * for Gson and Moshi.
 */
package com.nortafen.sdk.residential.network.common.model

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@SuppressWarnings("UnusedPrivateMember")
data class DeviceState(
  @SerializedName("type") @Json(name = "type") val type: Int,
  @SerializedName("value") @Json(name = "value") val value: String
)
