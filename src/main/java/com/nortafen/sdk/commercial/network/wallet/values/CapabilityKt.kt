/*
 * Returns true only when every requested type has an AVAILABLE entry; passing no types gives true.
 */
@file:JvmName("CapabilityKt")

package com.nortafen.sdk.commercial.network.wallet.values

fun containsAvailableCapabilities(capabilities: List<Capability>, vararg types: Capability.Type) = types.all {
    capabilities.any { capability ->
        capability.type == it && capability.status == Capability.Availability.AVAILABLE
    }
}
