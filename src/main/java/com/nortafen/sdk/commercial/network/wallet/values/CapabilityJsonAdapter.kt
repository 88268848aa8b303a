/*
 * Maps between raw CapabilityJson strings and typed Capability values by changing case.
 */
package com.nortafen.sdk.commercial.network.wallet.values

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal class CapabilityJsonAdapter {

    @FromJson
    fun fromJson(capabilityJson: CapabilityJson): Capability {
        // The input "card_data" becomes CARD_DATA. A string that matches no constant makes valueOf
        // throw IllegalArgumentException.
        return Capability.create(
            Capability.Type.valueOf(capabilityJson.type.uppercase()),
            Capability.Availability.valueOf(capabilityJson.status.uppercase())
        )
    }

    @ToJson
    fun toJson(capability: Capability): CapabilityJson {
        return CapabilityJson(
            capability.type.toString(),
            capability.status.toString()
        )
    }
}
