package com.nortafen.sdk.ble.scan

import android.bluetooth.BluetoothDevice
import android.os.SystemClock

import com.nortafen.sdk.ble.gatt.ConnectionListener

/**
 * Remembers, per reader, the advertised sequence number last seen and the one current when the
 * phone last connected: a reader has new data while the two differ. After a reader's timeout
 * (ms, 0 = none) since that connection, the reader counts as new again.
 */
class DeviceTracker : ConnectionListener {
    private val seen = HashMap<String, Int>()
    private val handled = HashMap<String, Int>()
    private val connectedAt = HashMap<String, Long>()
    private val timeouts = HashMap<String, Int>()

    @Synchronized
    fun setTimeout(device: BluetoothDevice, timeout: Int) {
        timeouts[device.address] = timeout
    }

    @Synchronized
    fun recordSequence(device: BluetoothDevice?, sequence: Int) {
        val address = device?.address ?: return
        seen[address] = sequence
    }

    @Synchronized
    fun hasNewData(device: BluetoothDevice?): Boolean {
        val address = device?.address ?: return false
        val handledSequence = handled[address] ?: return true
        val timeout = timeouts[address] ?: 0
        val expired = timeout > 0 &&
            SystemClock.elapsedRealtime() - (connectedAt[address] ?: 0L) > timeout
        return expired || seen[address] != handledSequence
    }

    /** The sequence seen when the phone connects counts as handled. */
    @Synchronized
    override fun onConnected(device: BluetoothDevice) {
        val address = device.address
        handled[address] = seen[address] ?: -1
        connectedAt[address] = SystemClock.elapsedRealtime()
    }

    override fun onDisconnected() = Unit
}
