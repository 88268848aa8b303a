/*
 * Carries a nullable list of Organization values read from the JSON key items.
 */
package com.nortafen.sdk.commercial.network.admin.values

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GetOrganizationsResponse(
  @Json(name = "items") val items: List<Organization>?
)
