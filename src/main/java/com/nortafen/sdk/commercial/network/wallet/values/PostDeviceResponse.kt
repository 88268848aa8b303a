/*
 * Holds the reply parsed from a JSON object with required keys id, certificate (stored as
 * signedCertificate) and a nested authentication object.
 */
package com.nortafen.sdk.commercial.network.wallet.values

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class PostDeviceResponse(
    @Json(name = "id") val id: String,
    @Json(name = "certificate") val signedCertificate: String,
    @Json(name = "authentication") val authentication: Authentication
)
