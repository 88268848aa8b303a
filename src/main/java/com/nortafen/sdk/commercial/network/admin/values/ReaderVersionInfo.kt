package com.nortafen.sdk.commercial.network.admin.values

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Reader version response json with firmware version
 */
@JsonClass(generateAdapter = true)
data class ReaderVersionInfo (@Json(name = "firmware_version") @JvmField val firmwareVersion: String?)
