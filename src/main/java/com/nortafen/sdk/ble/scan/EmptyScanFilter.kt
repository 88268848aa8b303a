/*
 * Filter with no conditions: an empty list passes all, so every result carrying a scan record
 * matches.
 */
package com.nortafen.sdk.ble.scan

import android.bluetooth.le.ScanResult

import com.nortafen.sdk.ble.gatt.GattServerManager
import com.nortafen.sdk.support.bluetooth.service.BluetoothServiceWorker

open class EmptyScanFilter(gattServer: GattServerManager?, worker: BluetoothServiceWorker?) : ScanResultFilter(gattServer, worker) {
    override fun matchResults(scanResult: ScanResult): List<Boolean> = listOf()
}
