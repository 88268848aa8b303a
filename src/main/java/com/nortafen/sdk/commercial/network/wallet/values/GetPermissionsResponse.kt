/*
 * Holds the permission list from a JSON object whose "items" key is required.
 */
package com.nortafen.sdk.commercial.network.wallet.values

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal class GetPermissionsResponse(
    @Json(name = "items")
    val items: List<Permission>
)
