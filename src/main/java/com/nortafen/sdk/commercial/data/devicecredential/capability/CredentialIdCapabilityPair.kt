/*
 * Holds a credential id with one capability; as a plain class, it compares by identity.
 */
package com.nortafen.sdk.commercial.data.devicecredential.capability

import com.nortafen.sdk.commercial.network.wallet.values.Capability

class CredentialIdCapabilityPair(
    val credentialId: String,
    val capability: Capability
)
