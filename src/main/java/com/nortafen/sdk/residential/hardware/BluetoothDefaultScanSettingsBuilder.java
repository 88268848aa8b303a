/*
 * build() returns a new ScanSettings on each call; only the scan mode and callback type are set,
 * and everything else stays at the Android builder's defaults.
 */
package com.nortafen.sdk.residential.hardware;

import android.bluetooth.le.ScanSettings;

/**
 * Low-latency scanning that reports every advertisement.
 */
public class BluetoothDefaultScanSettingsBuilder {
    public ScanSettings build() {
        return new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build();
    }
}
