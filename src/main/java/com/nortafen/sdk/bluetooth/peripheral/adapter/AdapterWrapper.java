/*
 * Wraps the nullable platform adapter so callers can ask whether Bluetooth is on and can get its
 * advertiser and LE scanner without null checks. isEnabled is the same test as isAvailable: an
 * adapter is present and switched on.
 */
package com.nortafen.sdk.bluetooth.peripheral.adapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;

/**
 * The Bluetooth adapter, which is null on a phone without Bluetooth.
 */
public class AdapterWrapper {
    private final BluetoothAdapter adapter;

    public AdapterWrapper(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    public boolean isAvailable() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean isEnabled() {
        return isAvailable();
    }

    public AdvertiserWrapper getAdvertiser() {
        // Always returns a wrapper, which holds null when there is no adapter, and that wrapper
        // then reports isEnabled as false.
        return new AdvertiserWrapper(adapter != null ? adapter.getBluetoothLeAdvertiser() : null);
    }

    /**
     * Null while Bluetooth is off.
     */
    public BluetoothLeScanner getScanner() {
        return adapter != null ? adapter.getBluetoothLeScanner() : null;
    }
}
