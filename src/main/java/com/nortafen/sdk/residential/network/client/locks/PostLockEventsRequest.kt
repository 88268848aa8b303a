/*
 * Request body that posts a batch of lock events together with the lock version and time zone
 * offset, serialized by Moshi.
 */
package com.nortafen.sdk.residential.network.client.locks

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PostLockEventsRequest(
    @Json(name = "lockVersion") val lockVersion: String,
    @Json(name = "timeZoneOffset") val timeZoneOffset: Double,
    @Json(name = "events") val events: List<Event>
)
