package com.nortafen.sdk.residential.hardware;

import android.bluetooth.le.AdvertiseData;

/**
 * The phone's advertisement: no name, no TX power, and manufacturer data (test company id
 * 0xFFFF) of two bytes: the antenna offset, then 1 when the phone is in slow mode.
 */
public class BluetoothDefaultAdvertiseDataBuilder implements BluetoothAdvertiseDataBuilder {
    private static final int MANUFACTURER_ID = 0xFFFF;

    private final AdvertiseData.Builder builder;
    private int antennaOffset;
    private boolean slowMode;

    public BluetoothDefaultAdvertiseDataBuilder(AdvertiseData.Builder builder) {
        this.builder = builder;
    }

    public void setAntennaOffset(int antennaOffset) {
        this.antennaOffset = antennaOffset;
    }

    public void setSlowMode(boolean slowMode) {
        this.slowMode = slowMode;
    }

    @Override
    public AdvertiseData build() {
        return builder.setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addManufacturerData(MANUFACTURER_ID, new byte[]{(byte) antennaOffset, (byte) (slowMode ? 1 : 0)})
                .build();
    }
}
