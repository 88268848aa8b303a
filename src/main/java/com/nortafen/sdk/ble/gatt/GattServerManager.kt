/*
 * Wraps one Android GATT server handle with open and closed state, and every public call except
 * getServiceUuids is synchronized on the instance. open registers the initial services and must
 * succeed before sendResponse or connectDevice, which throw BluetoothOperationException otherwise;
 * close releases the handle and can be called repeatedly. connectDevice resets the retry counter
 * that retryConnect advances.
 */
package com.nortafen.sdk.ble.gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattService

import com.nortafen.sdk.ble.core.exception.BluetoothOperationException
import com.nortafen.sdk.ble.core.exception.BluetoothStateException
import com.nortafen.sdk.bluetooth.peripheral.adapter.AdapterProvider
import com.nortafen.sdk.ble.android.hardware.GattServerHandle
import com.nortafen.sdk.support.logging.UnikeyLogTags
import com.nortafen.sdk.support.logging.Unilog

import java.lang.ref.WeakReference
import java.util.UUID

open class GattServerManager(private val mHardwareManager: AdapterProvider,
                             private val initialGattServices: List<BluetoothGattService>) {

    private var mGatt: GattServerHandle? = null

    private var isOpen: Boolean = false

    private var retryCount = 0
    /**
     * Weak reference to the handler given to open; it is empty until then, so setCallbacks before
     * open adds nothing.
     */
    private var callbacks = WeakReference<GattServerHandler>(null)

    private val maxRetries = 5

    @Synchronized
    private fun ensureOpen() {
        when (isOpen) {
            true -> true
            else -> throw BluetoothOperationException()
        }
    }

    @Synchronized
    open fun close() {
        Unilog.v(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Closing Gatt Server")
        if (isOpen) {
            isOpen = false
            mGatt!!.close()
            mGatt = null
        }
    }

    @Synchronized
    open fun sendResponse(device: BluetoothDevice, requestId: Int, offset: Int, response: ByteArray) {
        ensureOpen()
        mGatt!!.sendResponse(device, requestId, offset, response)
    }

    @Synchronized
    open fun setCallbacks(callbacks: ConnectionListener) {
        this.callbacks.get()?.addListener(callbacks)
    }

    /**
     * Steps run in order: reject a negative delay, check the adapter, open the server, add every
     * service; any failure closes the server and throws, leaving the manager closed.
     */
    @Synchronized
    open fun open(callbacks: GattServerHandler,
             delay: Long) {
        Unilog.v(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Opening the Gatt Server")
        if (isOpen) {
            Unilog.v(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Gatt Server is Already Open")
            return
        }
        if (delay < 0) {
            Unilog.v("Can't have a negative service registration delay.")
            throw BluetoothStateException()
        }

        val adapter = mHardwareManager.adapter
        if (!adapter.isEnabled()) {
            Unilog.v("Couldn't Access Bluetooth Adapter")
            throw BluetoothOperationException()
        }

        val server = mHardwareManager.openGattServer(callbacks)
        mGatt = server
        if (!server!!.isEnabled()) {
            server.close()
            mGatt = null
            Unilog.v("Gatt Server is Disabled")
            throw BluetoothStateException()
        }

        // Sleeps before each add, so three services with delay 100 wait about 300 ms while holding
        // the lock.
        val results = initialGattServices.map {
            Thread.sleep(delay)
            server.addService(it)
        }
        if (!results.all { it }) {
            server.close()
            mGatt = null

            Unilog.v("Gatt Server unable to register services")
            throw BluetoothStateException()
        }

        // isOpen is set last, so it is true only after every service was added.
        this.callbacks = WeakReference(callbacks)
        isOpen = true
    }

    @Synchronized
    open fun connectDevice(device: BluetoothDevice): Boolean {
        retryCount = 0
        ensureOpen()
        // A handler reporting the device as already pending skips the connect and returns false.
        if (callbacks.get()?.markConnectionPending(device) == true) {
            return false
        }
        return mGatt!!.connectDevice(device)
    }

    @Synchronized
    open fun retryConnect(device: BluetoothDevice): Boolean {
        // Pre-increment with maxRetries 5 allows retries 1 to 4; the fifth call returns false
        // until connectDevice resets the count.
        if (!isOpen || ++retryCount >= maxRetries) {
            return false
        }
        Unilog.v(UnikeyLogTags.BLUETOOTH_STATE, "Retrying device attempt #" + retryCount)
        return mGatt!!.connectDevice(device)
    }

    /**
     * Needs a server opened by open and not yet closed.
     */
    fun getServiceUuids(): List<UUID> = mGatt!!.services.map { it.uuid }
}
