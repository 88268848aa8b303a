/*
 * Immutable value pairing a name with version name and code strings.
 */
package com.nortafen.sdk

data class AppVersionInfo(
    val name: String,
    val versionName: String,
    val versionCode: String
)
