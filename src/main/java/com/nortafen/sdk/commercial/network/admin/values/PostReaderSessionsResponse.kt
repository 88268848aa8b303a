/*
 * Wraps the single nullable Permission value found under the JSON key permission, using the wallet
 * package's Permission type.
 */
package com.nortafen.sdk.commercial.network.admin.values

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.nortafen.sdk.commercial.network.wallet.values.Permission

@JsonClass(generateAdapter = true)
data class PostReaderSessionsResponse(
  @Json(name = "permission") val permission: Permission?
)
