package com.nortafen.sdk.residential.hardware;

import android.bluetooth.le.AdvertisingSetParameters;

/**
 * Connectable legacy advertising at a fast interval and high power, so a reader sees the phone
 * as soon as it is near.
 */
public class BluetoothDefaultAdvertiseSettingsBuilder {
    public AdvertisingSetParameters build() {
        return new AdvertisingSetParameters.Builder()
                .setLegacyMode(true)
                .setConnectable(true)
                .setScannable(true)
                .setInterval(AdvertisingSetParameters.INTERVAL_LOW)
                .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
                .build();
    }
}
