package com.nortafen.sdk.ble.scan

import android.bluetooth.le.ScanFilter

/**
 * The admin scan's filter: every advertisement passes; RssiScanFilter then keeps the near ones.
 */
class AdvertisementFilterBuilder(private val builder: ScanFilter.Builder) : FilterBuilder {
    override fun build(): ScanFilter = builder.build()
}
