package com.nortafen.sdk.bluetooth.peripheral.adapter;

import android.bluetooth.BluetoothGattServerCallback;

import com.nortafen.sdk.ble.android.hardware.GattServerHandle;

/**
 * Hands out the phone's Bluetooth adapter and opens its GATT server.
 */
public interface AdapterProvider {
    AdapterWrapper getAdapter();

    GattServerHandle openGattServer(BluetoothGattServerCallback callback);
}
