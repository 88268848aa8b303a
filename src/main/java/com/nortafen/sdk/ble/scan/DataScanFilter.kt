/*
 * Scan filter that matches a result only when the device tracker reports new data for the
 * advertising device; the tracker is also registered with the GATT server as a connection
 * listener, and the last seen device is kept for setTimeout.
 */
package com.nortafen.sdk.ble.scan

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult

import com.nortafen.sdk.ble.gatt.GattServerManager
import com.nortafen.sdk.support.bluetooth.service.BluetoothServiceWorker
import com.nortafen.sdk.support.logging.UnikeyLogTags
import com.nortafen.sdk.support.logging.Unilog

class DataScanFilter(gattServer: GattServerManager?, worker: BluetoothServiceWorker?) : ScanResultFilter(gattServer, worker) {
    private val tracker = DeviceTracker()
    private var device: BluetoothDevice? = null

    init {
        gattServer?.setCallbacks(tracker)
    }

    fun setTimeout(timeout: Long) {
        // Does nothing before the first result; toInt keeps only the low 32 bits of the timeout.
        device?.let { tracker.setTimeout(it, timeout.toInt()) }
    }

    override fun matchResults(scanResult: ScanResult): List<Boolean> {
        val data = ScanDataParser.parse(scanResult.scanRecord)
        device = scanResult.device
        Unilog.v(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE,
                    "Received Result: ${device?.address}, ${data.payload}, sequence # ${data.sequence}")
        tracker.recordSequence(device, data.sequence)
        val newData = tracker.hasNewData(device)

        if (newData) Unilog.v("New Data Available")

        return listOf(newData)
    }
}
