/*
 * Base for scan filters: a result matches when it has a scan record and every condition from
 * matchResults is true; a match stops scanning, marks the target and asks the GATT server to
 * connect.
 */
package com.nortafen.sdk.ble.scan

import android.bluetooth.le.ScanResult

import com.nortafen.sdk.ble.core.exception.BluetoothOperationException
import com.nortafen.sdk.ble.gatt.GattServerManager
import com.nortafen.sdk.support.bluetooth.service.BluetoothServiceWorker
import com.nortafen.sdk.support.logging.UnikeyLogTags
import com.nortafen.sdk.support.logging.Unilog

abstract class ScanResultFilter(private val gattServer: GattServerManager?, private val worker: BluetoothServiceWorker?) : ScanCallback {

    override fun onScanResult(result: ScanResult) : Boolean {
        var success = false
        if (matches(result)) {
            // A BluetoothOperationException, such as from a server that isn't open, is logged and
            // the call returns false.
            try {
                worker?.stopScanning()
                worker?.setTargetDevice()
                // The connect result is returned; a null server logs a warning and gives false.
                success = gattServer?.connectDevice(result.device) ?: run {
                    Unilog.w(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_FAILURE,
                            "GattServer is null on a scan result callback")
                    false
                }
            } catch (e: BluetoothOperationException) {
                Unilog.v(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_FAILURE, e, "error")
            }
        }
        return success
    }

    open fun matches(scanResult: ScanResult): Boolean {
        scanResult.scanRecord?.let { return matchResults(scanResult).all { it } }
        return false
    }

    abstract fun matchResults(scanResult: ScanResult): List<Boolean>

}
