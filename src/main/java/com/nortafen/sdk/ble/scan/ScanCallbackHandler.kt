package com.nortafen.sdk.ble.scan

import android.bluetooth.le.ScanResult

import com.nortafen.sdk.support.logging.UnikeyLogTags
import com.nortafen.sdk.support.logging.Unilog

/**
 * The platform callback of every scan: keeps the latest result per device and hands each result
 * to the current [ScanCallback].
 */
class ScanCallbackHandler : android.bluetooth.le.ScanCallback() {
    private var scanCallback: ScanCallback? = null
    private val results = LinkedHashMap<String, ScanResult>()
    private var failed = false

    @Synchronized
    fun setScanCallback(scanCallback: ScanCallback) {
        this.scanCallback = scanCallback
    }

    @Synchronized
    fun filter(): ScanCallback? = scanCallback

    /** A new scan starts with no results. */
    @Synchronized
    fun clearResults() {
        results.clear()
        failed = false
    }

    @Synchronized
    fun resultsReusable(): Boolean = !failed && results.isNotEmpty()

    /** Hands the kept results to the callback again until one connects. */
    @Synchronized
    fun scanResults() {
        val callback = scanCallback ?: return
        results.values.toList().any { callback.onScanResult(it) }
    }

    @Synchronized
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        results[result.device.address] = result
        scanCallback?.onScanResult(result)
    }

    override fun onBatchScanResults(results: List<ScanResult>) {
        results.forEach { onScanResult(0, it) }
    }

    @Synchronized
    override fun onScanFailed(errorCode: Int) {
        failed = true
        Unilog.w(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_FAILURE, "Scan failed: $errorCode")
    }
}
