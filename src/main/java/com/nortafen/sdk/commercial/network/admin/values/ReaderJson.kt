/*
 * Describes one reader entry: five nullable strings plus a non-null isUpgradeAvailable flag,
 * mapped from snake_case JSON keys and exposed as plain Java fields through @JvmField.
 */
package com.nortafen.sdk.commercial.network.admin.values

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReaderJson(
  @JvmField @Json(name = "id") val id: String?,
  @JvmField @Json(name = "organization_id") val organizationId: String?,
  @JvmField @Json(name = "name") val name: String?,
  @JvmField @Json(name = "firmware_version") val firmwareVersion: String?,
  @JvmField @Json(name = "available_upgrade_version") val availableUpgradeVersion: String?,
  @JvmField @Json(name = "upgrade_available") val isUpgradeAvailable: Boolean
)
