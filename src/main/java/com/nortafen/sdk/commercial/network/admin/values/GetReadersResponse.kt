/*
 * Holds a nullable, mutable list of ReaderJson values that defaults to null when it is not given.
 */
package com.nortafen.sdk.commercial.network.admin.values

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GetReadersResponse(
  @Json(name = "items") var items: List<ReaderJson>? = null
)
