/*
 * Encodes a credential type as its enum ordinal, so the JSON numbers depend on declaration order.
 */
package com.nortafen.sdk.commercial.network.wallet.values

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal class CredentialTypeAdapter {

    @FromJson
    internal fun fromJson(type: Int) =
        if (type in DeviceCredential.CredentialType.values().indices) {
            DeviceCredential.CredentialType.values()[type]
        } else {
            DeviceCredential.CredentialType.UNKNOWN
        }

    @ToJson
    internal fun toJson(credentialType: DeviceCredential.CredentialType) = credentialType.ordinal

}
