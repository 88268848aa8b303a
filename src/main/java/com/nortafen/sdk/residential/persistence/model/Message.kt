/*
 * Carries one message envelope: a required messageType string plus an optional hmac, a length and
 * a nested MessageData payload.
 */
package com.nortafen.sdk.residential.persistence.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Message(
    @Json(name = "hmac") val hmac: String?,
    @Json(name = "messageType") val messageType: String,
    @Json(name = "messageLength") val messageLength: Int?,
    @Json(name = "messageData") val messageData: MessageData?
)
