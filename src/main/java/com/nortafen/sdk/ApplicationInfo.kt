/*
 * Immutable value grouping an id, secret and base URL with optional UUIDs and version.
 */
package com.nortafen.sdk

import java.util.UUID

data class ApplicationInfo(
    val id: String,
    val secret: String,
    val baseUrl: String,
    val gattServiceUUIDs: List<UUID> = emptyList(),
    val appVersion: String? = null
)
