/*
 * Holds a capability's type and status as raw JSON strings.
 */
package com.nortafen.sdk.commercial.network.wallet.values

internal class CapabilityJson(val type: String, val status: String)
