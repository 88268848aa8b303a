package com.ralrevio.virtualkeypad.services

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.ralrevio.virtualkeypad.fragments.doorbell_fragments.DoorbellNetwork
import stubs.doorbell.BleDoorbell

/**
 * Talks to the older doorbell over Bluetooth while it is programmed. Every answer comes back as a
 * broadcast with the action and extras the programming steps listen for. The doorbell itself is
 * reached through its stand-in (stubs/doorbell).
 */
class BluetoothLeService : Service() {
    override fun onCreate() {
        super.onCreate()
        bluetoothLeService = this
    }

    override fun onBind(intent: Intent?): IBinder = Binder()

    fun initialize(): Boolean = true

    fun connect(address: String) {
        if (BleDoorbell.connect(address)) send("ACTION_GATT_CONNECTED") { putExtra("DOORBELL_MAC_KEY", address) }
        else send("ACTION_GATT_DISCONNECTED") {}
    }

    fun discoverServices() = send("DISCOVERED_SERVICES") {}

    fun fetchMacAddress() = send("MAC_ADDRESS_RESPONSE") { putExtra("DOORBELL_MAC_KEY", BleDoorbell.cameraMac()) }

    fun fetchNetworks() = send("NETWORKS_FOUND") { putExtra("NETWORKS_FOUND_AMOUNT", BleDoorbell.networkCount().toShort()) }

    fun fetchNetworkDetails(index: Short) = send("NETWORK_DETAILS_FOUND") {
        putExtra("DOORBELL_NETWORK_KEY", DoorbellNetwork(BleDoorbell.networkName(index.toInt()), BleDoorbell.networkStrength(index.toInt())))
    }

    fun connectToNetwork(ssid: String, password: String) {
        val status = if (BleDoorbell.joinNetwork(ssid, password)) NETWORK_CONNECTION_SUCCESS else NETWORK_CONNECTION_FAILED
        send("CONNECTED_TO_NETWORK") { putExtra("CONNECTION_STATUS", status) }
    }

    /** The doorbell answers over the air, after the call that asked it has returned. */
    private fun send(action: String, extras: Intent.() -> Unit) {
        Handler(Looper.getMainLooper()).post { sendBroadcast(Intent(action).setPackage(packageName).apply(extras)) }
    }

    companion object {
        const val NETWORK_CONNECTION_SUCCESS: Short = 0
        const val NETWORK_CONNECTION_FAILED: Short = 1
        lateinit var bluetoothLeService: BluetoothLeService
    }
}
