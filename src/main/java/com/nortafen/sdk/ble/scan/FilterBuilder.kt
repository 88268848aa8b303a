package com.nortafen.sdk.ble.scan

import android.bluetooth.le.ScanFilter

/**
 * One platform scan filter of a scan.
 */
interface FilterBuilder {
    fun build(): ScanFilter
}
