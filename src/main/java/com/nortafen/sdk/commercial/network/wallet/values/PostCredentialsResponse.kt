package com.nortafen.sdk.commercial.network.wallet.values

import com.squareup.moshi.JsonClass

/**
 * The answer to linking a credential: its body carries nothing the SDK reads.
 */
@JsonClass(generateAdapter = true)
class PostCredentialsResponse
