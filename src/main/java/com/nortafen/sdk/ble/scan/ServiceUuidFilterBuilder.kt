package com.nortafen.sdk.ble.scan

import android.bluetooth.le.ScanFilter
import android.os.ParcelUuid

import java.util.UUID

/**
 * Matches advertisements that list the given service UUID; no UUID matches any advertisement.
 */
class ServiceUuidFilterBuilder(private val uuid: UUID?, private val builder: ScanFilter.Builder) : FilterBuilder {
    override fun build(): ScanFilter {
        uuid?.let { builder.setServiceUuid(ParcelUuid(it)) }
        return builder.build()
    }
}
