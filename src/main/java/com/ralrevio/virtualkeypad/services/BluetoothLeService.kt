package com.ralrevio.virtualkeypad.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.IBinder
import com.ralrevio.virtualkeypad.fragments.doorbell_fragments.DoorbellNetwork

/**
 * Talks to the older doorbell over Bluetooth while it is programmed. Every answer comes back as a
 * broadcast with the action and extras the programming steps listen for.
 *
 * Stand-in for the doorbell device (no Bluetooth radio here): connecting to a MAC address
 * succeeds, the networks the doorbell "sees" are the ones this phone's Wi-Fi scan lists, and
 * joining a network reports success.
 */
class BluetoothLeService : Service() {
    private var macAddress: String? = null
    private var networks: List<DoorbellNetwork> = listOf()

    override fun onCreate() {
        super.onCreate()
        bluetoothLeService = this
    }

    override fun onBind(intent: Intent?): IBinder = Binder()

    fun initialize(): Boolean = true

    fun connect(address: String) {
        macAddress = address
        send("ACTION_GATT_CONNECTED") { putExtra("DOORBELL_MAC_KEY", address) }
    }

    fun discoverServices() = send("DISCOVERED_SERVICES") {}

    fun fetchMacAddress() = send("MAC_ADDRESS_RESPONSE") { putExtra("DOORBELL_MAC_KEY", macAddress) }

    fun fetchNetworks() {
        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        networks = wifi?.scanResults.orEmpty()
            .filter { it.SSID.isNotEmpty() }
            .map { DoorbellNetwork(it.SSID, WifiManager.calculateSignalLevel(it.level, 101)) }
        send("NETWORKS_FOUND") { putExtra("NETWORKS_FOUND_AMOUNT", networks.size.toShort()) }
    }

    fun fetchNetworkDetails(index: Short) {
        networks.getOrNull(index.toInt())?.let { send("NETWORK_DETAILS_FOUND") { putExtra("DOORBELL_NETWORK_KEY", it) } }
    }

    fun connectToNetwork(ssid: String, password: String) {
        val status = if (networks.any { it.ssid == ssid }) NETWORK_CONNECTION_SUCCESS else NETWORK_CONNECTION_FAILED
        send("CONNECTED_TO_NETWORK") { putExtra("CONNECTION_STATUS", status) }
    }

    private fun send(action: String, extras: Intent.() -> Unit) {
        sendBroadcast(Intent(action).setPackage(packageName).apply(extras))
    }

    companion object {
        const val NETWORK_CONNECTION_SUCCESS: Short = 0
        const val NETWORK_CONNECTION_FAILED: Short = 1
        lateinit var bluetoothLeService: BluetoothLeService
    }
}
