/*
 * Holds the authentication payload, and every property is non-null. The JSON key "dealer" fills
 * the admin property, so renaming either side changes the wire format.
 */
package com.nortafen.sdk.commercial.network.admin.values

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.nortafen.sdk.commercial.network.values.GsonAutoValueAdmin
import com.nortafen.sdk.commercial.network.values.GsonAutoValueUser

@JsonClass(generateAdapter = true)
internal data class Authentication(
    @Json(name = "id") val id: String,
    @Json(name = "shared_secret") val sharedSecret: String,
    @Json(name = "certificate") val certificate: String,
    @Json(name = "dealer") val admin: GsonAutoValueAdmin,
    @Json(name = "user") val user: GsonAutoValueUser
)
