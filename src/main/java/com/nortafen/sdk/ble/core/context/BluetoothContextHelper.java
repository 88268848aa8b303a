/*
 * Builds the SDK's adapter and GATT server wrappers from the BluetoothManager system service,
 * which is looked up again on every call rather than cached. When the service is missing, both
 * methods still return a wrapper holding null. Callers then test isAvailable, isEnabled or the
 * scanner instead of catching an exception.
 */
package com.nortafen.sdk.ble.core.context;

import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.nortafen.sdk.ble.android.hardware.GattServerHandle;
import com.nortafen.sdk.bluetooth.peripheral.adapter.AdapterProvider;
import com.nortafen.sdk.bluetooth.peripheral.adapter.AdapterWrapper;

/**
 * Reaches the phone's Bluetooth through the BluetoothManager system service.
 */
public class BluetoothContextHelper implements AdapterProvider {
    private final Context context;

    public BluetoothContextHelper(Context context) {
        this.context = context;
    }

    private BluetoothManager manager() {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    @Override
    public AdapterWrapper getAdapter() {
        BluetoothManager manager = manager();
        return new AdapterWrapper(manager != null ? manager.getAdapter() : null);
    }

    @Override
    public GattServerHandle openGattServer(BluetoothGattServerCallback callback) {
        BluetoothManager manager = manager();
        // The helper's own context is passed to openGattServer, and a null server from the
        // platform yields a disabled handle.
        return new GattServerHandle(manager != null ? manager.openGattServer(context, callback) : null);
    }
}
