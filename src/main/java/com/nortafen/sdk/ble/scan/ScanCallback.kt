package com.nortafen.sdk.ble.scan

import android.bluetooth.le.ScanResult

/**
 * Gets each scan result; true when it led to a connection.
 */
interface ScanCallback {
    fun onScanResult(result: ScanResult): Boolean
}
