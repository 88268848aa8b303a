/*
 * Runs the Bluetooth LE side of the SDK: advertising, scanning, and a GATT server whose requests
 * go to a handler backed by protocol machines. The factory builds every collaborator from one
 * configuration, and they all share one BluetoothContextHelper. initialize must open the GATT
 * server before advertising. startScanning initializes on demand, startAdvertising throws instead,
 * and shutdown stops scanning and advertising and closes the server so initialize can run again.
 * The flag, the filters of the last scan and the last connected device are shared state that
 * decide whether a scan is rerun or its cached results are replayed.
 */
package com.nortafen.sdk.support.bluetooth.service

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.AdvertiseData
import android.content.Context
import com.nortafen.sdk.bluetooth.advertising.AdvertisingController
import com.nortafen.sdk.ble.core.context.BluetoothContextHelper
import com.nortafen.sdk.ble.core.exception.BluetoothAdapterException
import com.nortafen.sdk.ble.core.exception.BluetoothOperationException
import com.nortafen.sdk.ble.core.exception.BluetoothStateException
import com.nortafen.sdk.ble.gatt.ConnectionListener
import com.nortafen.sdk.ble.gatt.GattServerHandler
import com.nortafen.sdk.ble.gatt.GattServerManager
import com.nortafen.sdk.ble.gatt.createServices
import com.nortafen.sdk.ble.scan.EmptyScanFilter
import com.nortafen.sdk.ble.scan.FilterBuilder
import com.nortafen.sdk.ble.scan.ScanCallback
import com.nortafen.sdk.ble.scan.ScanCallbackHandler
import com.nortafen.sdk.ble.scan.UniKeyScanner
import com.nortafen.sdk.ble.core.util.isEquivalent
import com.nortafen.sdk.residential.hardware.BluetoothDefaultAdvertiseDataBuilder
import com.nortafen.sdk.support.bluetooth.protocol.ProtocolMachineRegistry
import com.nortafen.sdk.support.logging.UnikeyLogTags
import com.nortafen.sdk.support.logging.Unilog
import java.util.Observable

open class BluetoothServiceWorker constructor(
    private val uniKeyBluetoothAdvertiser: AdvertisingController,
    private val uniKeyBluetoothScanner: UniKeyScanner,
    uniKeyBluetoothGattServer: GattServerManager,
    private val uniKeyBluetoothGattServerCallbacks: GattServerHandler,
    private val gattServiceRegistrationDelayMs: Long
) : Observable() {

    /**
     * Read under the instance lock. Only initialize and shutdown change it, so it tells whether
     * the GATT server is open.
     */
    @get:Synchronized
    var isInitialized = false
        private set

    @get:Synchronized
    val gattServer: GattServerManager = uniKeyBluetoothGattServer

    /**
     * The same handler is passed to every startScan, so the callback set by setScanCallback and
     * the cached results outlive a single scan.
     */
    private val callback = ScanCallbackHandler()
    private val connectionCallbacks = ConnectionCallbacks()
    /**
     * Filters of the last scan actually started. It is null until then, and shouldStartNewScan
     * compares against it.
     */
    private var uniKeyBluetoothScanFilterBuilders: List<FilterBuilder>? = null

    /**
     * Set on every connection and never cleared, not even by shutdown.
     */
    private var lastConnectedDevice: BluetoothDevice? = null

    companion object Factory {

        fun from(context: Context, configuration: BluetoothServiceConfiguration): BluetoothServiceWorker {
            val bluetoothContextHelper = BluetoothContextHelper(context)
            val scanner = UniKeyScanner(bluetoothContextHelper, configuration.scanSettingsBuilder)
            val gattServiceRegistrationDelayMs = configuration.gattServiceRegistrationDelayMs

            // apply initial advertisement configuration
            val advertisingData = BluetoothDefaultAdvertiseDataBuilder(AdvertiseData.Builder())
            // Without deviceInfo this falls back to no slow mode, offset 0 and MTU 0.
            val slowMode = configuration.deviceInfo?.hasSlowModeLimitation ?: false
            val antennaOffset = configuration.deviceInfo?.antennaOffset ?: 0
            val serverMtuSize = configuration.deviceInfo?.responseMtuMaxBytes ?: 0

            advertisingData.setAntennaOffset(antennaOffset)
            advertisingData.setSlowMode(slowMode)
            val advertiser = AdvertisingController(
                bluetoothContextHelper,
                advertisingData,
                configuration.advertiseSettingsBuilder
            )

            // Each configured UUID becomes a primary service.
            val gattServices = createServices(configuration.gattServiceUUIDs, { uuid ->
                BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            })
            val gattServer = GattServerManager(bluetoothContextHelper, gattServices)

            val protocolMachines = ProtocolMachineRegistry(configuration.protocolMachineBuilder)
            // The MTU given here can be replaced later through updateConfiguration.
            val gattServerCallbacks = GattServerHandler(gattServer, protocolMachines, serverMtuSize)

            return BluetoothServiceWorker(advertiser, scanner, gattServer, gattServerCallbacks, gattServiceRegistrationDelayMs)
        }
    }


    @Synchronized
    @Throws(
        BluetoothStateException::class,
        BluetoothOperationException::class,
        InterruptedException::class,
        BluetoothAdapterException::class
    )
    open fun initialize() {
        if (!isInitialized) {
            // The flag is set only after both calls succeed, so a thrown exception leaves it false
            // and a later call tries again.
            gattServer.open(uniKeyBluetoothGattServerCallbacks, gattServiceRegistrationDelayMs)
            gattServer.setCallbacks(connectionCallbacks)
            isInitialized = true
        }
    }

    @Synchronized
    open fun setScanCallback(scanCallback: ScanCallback) {
        callback.setScanCallback(scanCallback)
    }

    @Synchronized
    open fun setTargetDevice() {
        // No device is passed in; this only switches the GATT handler into establishing mode.
        uniKeyBluetoothGattServerCallbacks.setEstablishing(true)
    }

    @Synchronized
    open fun shutdown() {
        // Does nothing unless initialized; after it runs, initialize can reopen the server.
        if (isInitialized) {
            uniKeyBluetoothScanner.stopScan()
            uniKeyBluetoothAdvertiser.stopAdvertising()
            gattServer.close()
            isInitialized = false
        }
    }

    @Synchronized
    @Throws(
        BluetoothStateException::class,
        BluetoothOperationException::class,
        InterruptedException::class,
        BluetoothAdapterException::class
    )
    open fun startAdvertising() {
        // Unlike startScanning, this does not initialize on demand.
        if (!isInitialized) {
            throw BluetoothOperationException()
        }

        uniKeyBluetoothAdvertiser.startAdvertising()
    }

    @Synchronized
    @Throws(BluetoothOperationException::class, BluetoothAdapterException::class)
    open fun startScanning(filterBuilders: List<FilterBuilder>) {
        // Every failure, including those from initialize, is logged and rethrown as
        // BluetoothOperationException.
        try {
            // Initialize if the bt server was not already done before
            if (!isInitialized) initialize()

            // On the first call the stored filters and the connected device are both null, so a
            // new scan always starts.
            if (shouldStartNewScan(filterBuilders)) {
                // first, we stop current scanning if necessary
                uniKeyBluetoothScanner.stopScan()

                // then, we start a new scan reusing the same callback
                uniKeyBluetoothScanner.startScan(filterBuilders, callback)
                // Stored only after startScan returns, so a failed start keeps the previous
                // filters.
                uniKeyBluetoothScanFilterBuilders = filterBuilders
            } else {
                Unilog.i(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Reusing scan filter results")
                // Replays cached results through the shared callback instead of scanning again.
                reuseScanResults()
            }
        } catch (e: Exception) {
            Unilog.e(e)
            throw BluetoothOperationException()
        }
    }

    /**
     * Does not check isInitialized.
     */
    open fun stopAdvertising() {
        uniKeyBluetoothAdvertiser.stopAdvertising()
    }

    @Synchronized
    @Throws(BluetoothAdapterException::class, InterruptedException::class, BluetoothOperationException::class)
    open fun stopScanning() {
        uniKeyBluetoothScanner.stopScan()
    }

    private fun reuseScanResults() {
        callback.scanResults()
    }

    /**
     * Decides whether a new scan has to be started or the previous scan results can be reused.
     *
     * The previous results are reused only when they are reusable, the filters are equivalent to
     * the ones of the previous scan, a device has connected before and the callback's filter is an
     * [EmptyScanFilter].
     */
    private fun shouldStartNewScan(filterBuilders: List<FilterBuilder>): Boolean {
        val reusable = callback.resultsReusable()
        val sameFilters = filterBuilders.isEquivalent(uniKeyBluetoothScanFilterBuilders)
        val hasConnection = lastConnectedDevice != null
        val hasFilter = callback.filter() is EmptyScanFilter

        // if any filter fails these checks we have to refresh the results
        return !reusable || !sameFilters || !hasConnection || !hasFilter
    }


    /**
     * Updates the advertisement data with the given slow mode and antenna offset settings.
     */
    @Synchronized
    private fun updateAdvertisement(hasSlowMode: Boolean, antennaOffset: Int) {
        // A fresh builder is used, so only the antenna offset and slow mode set below reach the
        // advertiser.
        val data = BluetoothDefaultAdvertiseDataBuilder(AdvertiseData.Builder())

        data.setAntennaOffset(antennaOffset)
        data.setSlowMode(hasSlowMode)

        // The data must be set before updateAdvertisement so that the refresh uses it.
        uniKeyBluetoothAdvertiser.setAdvertiseData(data)
        uniKeyBluetoothAdvertiser.updateAdvertisement()
    }

    @Synchronized
    fun updateConfiguration(configuration: BluetoothServiceConfiguration) {
        // A null deviceInfo leaves MTU and advertisement untouched; no defaults are applied here,
        // unlike in from.
        configuration.deviceInfo?.let { bleDeviceInfoConfiguration ->
            uniKeyBluetoothGattServerCallbacks.setMtu(bleDeviceInfoConfiguration.responseMtuMaxBytes)
            updateAdvertisement(
                bleDeviceInfoConfiguration.hasSlowModeLimitation,
                bleDeviceInfoConfiguration.antennaOffset
            )
        }
    }

    /**
     * Inner so it can write lastConnectedDevice; initialize registers it with the server.
     */
    private inner class ConnectionCallbacks : ConnectionListener {
        override fun onConnected(device: BluetoothDevice) {
            lastConnectedDevice = device
        }

        /**
         * A disconnect keeps lastConnectedDevice, so results stay reusable afterwards.
         */
        override fun onDisconnected() = Unit
    }
}
