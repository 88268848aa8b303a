/*
 * Holds an error body whose three fields may each be null or absent.
 */
package com.nortafen.sdk.commercial.network.admin.values

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class ErrorResponse(
    val type: String?,
    val message: String?,
    val trace: String?
)
