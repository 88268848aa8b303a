/*
 * Wraps a platform GATT server that may be null, so callers can add services, answer requests,
 * connect devices and close without checking for null themselves. With no server, each operation
 * returns false, returns an empty list or does nothing. The handle is enabled only while it holds
 * a server.
 */
package com.nortafen.sdk.ble.android.hardware;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

import java.util.Collections;
import java.util.List;

/**
 * An opened GATT server; the platform gives none (null) when Bluetooth is off, which makes this
 * handle disabled.
 */
public class GattServerHandle {
    private final BluetoothGattServer server;

    public GattServerHandle(BluetoothGattServer server) {
        this.server = server;
    }

    public boolean isEnabled() {
        return server != null;
    }

    public boolean addService(BluetoothGattService service) {
        return server != null && server.addService(service);
    }

    public void close() {
        if (server != null) {
            server.close();
        }
    }

    public boolean sendResponse(BluetoothDevice device, int requestId, int offset, byte[] value) {
        // Every response is sent with GATT_SUCCESS status, and the offset and value pass through
        // unchanged.
        return server != null && server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
    }

    public boolean connectDevice(BluetoothDevice device) {
        // autoConnect is false, so the platform attempts a direct connection instead of waiting
        // for the device to come into range.
        return server != null && server.connect(device, false);
    }

    public List<BluetoothGattService> getServices() {
        return server != null ? server.getServices() : Collections.emptyList();
    }
}
