/*
 * Holds the list of device credentials found under the JSON key items.
 */
package com.nortafen.sdk.commercial.network.wallet.values

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class GetCredentialsResponse(@Json(name = "items")
                             val items: List<DeviceCredential>)
