package com.nortafen.sdk.ble.scan

import android.bluetooth.le.ScanFilter
import android.os.ParcelUuid

import java.util.UUID

/**
 * Matches advertisements that carry service data under the given UUID, whatever the data.
 */
class UuidFilterBuilder(private val uuid: UUID?, private val builder: ScanFilter.Builder) : FilterBuilder {
    override fun build(): ScanFilter {
        uuid?.let { builder.setServiceData(ParcelUuid(it), ByteArray(0)) }
        return builder.build()
    }
}
