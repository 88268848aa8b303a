package com.nortafen.sdk.ble.scan

import android.bluetooth.le.BluetoothLeScanner

import com.nortafen.sdk.ble.core.exception.BluetoothAdapterException
import com.nortafen.sdk.bluetooth.peripheral.adapter.AdapterProvider
import com.nortafen.sdk.residential.hardware.BluetoothDefaultScanSettingsBuilder

/**
 * Runs one LE scan at a time with the given filters and settings.
 */
class UniKeyScanner(
    private val adapterProvider: AdapterProvider,
    private val scanSettingsBuilder: BluetoothDefaultScanSettingsBuilder
) {
    private var scanner: BluetoothLeScanner? = null
    private var callback: ScanCallbackHandler? = null

    /** Throws while Bluetooth is off (the adapter has no scanner). */
    @Synchronized
    fun startScan(filterBuilders: List<FilterBuilder>, callback: ScanCallbackHandler) {
        val scanner = adapterProvider.adapter.scanner ?: throw BluetoothAdapterException()
        callback.clearResults()
        scanner.startScan(filterBuilders.map { it.build() }, scanSettingsBuilder.build(), callback)
        this.scanner = scanner
        this.callback = callback
    }

    /** Stops the running scan, if any. */
    @Synchronized
    fun stopScan() {
        val scanner = scanner ?: return
        if (adapterProvider.adapter.isEnabled()) {
            scanner.stopScan(callback)
        }
        this.scanner = null
        this.callback = null
    }
}
