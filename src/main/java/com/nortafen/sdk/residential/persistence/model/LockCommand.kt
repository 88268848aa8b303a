/*
 * Holds one lock command as read from or written to JSON. Its type, status and cancelReason stay
 * raw integers, and its times stay strings.
 */
package com.nortafen.sdk.residential.persistence.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LockCommand(
    @Json(name = "id") val id: String,
    @Json(name = "type") val type: Int,
    @Json(name = "created") val created: String,
    @Json(name = "completionTime") val completionTime: String?,
    @Json(name = "status") val status: Int,
    @Json(name = "cancelReason") val cancelReason: Int?,
    @Json(name = "userId") val userId: String,
)
