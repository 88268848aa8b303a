/*
 * Filter matching results whose RSSI is strictly above -55 dBm; -55 fails and -54 passes.
 */
package com.nortafen.sdk.ble.scan

import android.bluetooth.le.ScanResult

import com.nortafen.sdk.ble.gatt.GattServerManager
import com.nortafen.sdk.support.bluetooth.service.BluetoothServiceWorker

class RssiScanFilter(gattServer: GattServerManager, worker: BluetoothServiceWorker?) : EmptyScanFilter(gattServer, worker) {
    override fun matchResults(scanResult: ScanResult): List<Boolean> = listOf(scanResult.rssi > -55)
}
