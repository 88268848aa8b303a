/*
 * Callbacks GattServerHandler invokes when a device connects or disconnects.
 */
package com.nortafen.sdk.ble.gatt;

import android.bluetooth.BluetoothDevice;

public interface ConnectionListener {
    void onConnected(BluetoothDevice device);
    void onDisconnected();
}
