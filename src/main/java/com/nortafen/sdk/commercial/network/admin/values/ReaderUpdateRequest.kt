/*
 * Holds a reader update body; init throws IllegalArgumentException unless name or firmwareVersion
 * is non-blank, so {} or blank values cannot be built.
 */
package com.nortafen.sdk.commercial.network.admin.values

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReaderUpdateRequest(
        @Json(name = "name") val name: String? = null,
        @Json(name = "firmware_version") val firmwareVersion: String? = null) {

    init {
        require(!(name.isNullOrBlank() && firmwareVersion.isNullOrBlank())) { "Invalid request: A name or firmware version is required" }
    }
}
