/*
 * Reads a credential status string regardless of case and turns a null value into UNKNOWN.
 */
package com.nortafen.sdk.commercial.network.wallet.values

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.Locale

internal class CredentialStatusAdapter {

    @FromJson
    fun fromJson(status: String?) =
        status?.uppercase(Locale.US)
            ?.let(DeviceCredential.CredentialStatus::valueOf)
            ?: DeviceCredential.CredentialStatus.UNKNOWN

    @ToJson
    fun toJson(credentialStatus: DeviceCredential.CredentialStatus): String =
        credentialStatus.toString().lowercase(Locale.US)
}
