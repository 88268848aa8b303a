/*
 * Immutable value carried as one JSON object, with each property bound to a snake_case key. Every
 * field is a nullable string except timeOffset, which is a non-null Int.
 */
package com.nortafen.sdk.commercial.network.wallet.values

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter set, Moshi uses SessionJsonAdapter rather than reflection to read and write
 * this class.
 */
@JsonClass(generateAdapter = true)
data class Session(
    @Json(name = "name")
    val name: String?,
    @Json(name = "hardware_certificate")
    val hardwareCertificate: String?,
    @Json(name = "device_certificate")
    val deviceCertificate: String?,
    @Json(name = "current_firmware_version")
    val firmwareVersion: String?,
    @Json(name = "session_certificate")
    val sessionCertificate: String?,
    @Json(name = "zipcode")
    val zipcode: String?,
    @Json(name = "time_offset")
    val timeOffset: Int,
    @Json(name = "organization_id")
    val organizationId: String?
)
