/*
 * Defines the UUIDs of the four characteristics the GATT server answers, written in the Bluetooth
 * base form, plus alias names for the same objects.
 */
package com.nortafen.sdk.ble.gatt;

import java.util.UUID;

public class GattUuids {

    // Characteristic UUIDs.
    public static final UUID DATA_CHARACTERISTIC_UUID = UUID.fromString("00000979-0000-1000-8000-00805F9B34FB");
    /**
     * These UUIDs differ only in the short value of the first group, so their upper 64 bits alone
     * tell them apart.
     */
    public static final UUID COMMAND_CHARACTERISTIC_UUID = UUID.fromString("00000989-0000-1000-8000-00805F9B34FB");
    public static final UUID STATUS_CHARACTERISTIC_UUID = UUID.fromString("00000999-0000-1000-8000-00805F9B34FB");
    public static final UUID CERTIFICATE_CHARACTERISTIC_UUID = UUID.fromString("00000959-0000-1000-8000-00805F9B34FB");

    // The names GattServices.kt uses.
    public static final UUID dataUuid = DATA_CHARACTERISTIC_UUID;
    public static final UUID commandUuid = COMMAND_CHARACTERISTIC_UUID;
    public static final UUID statusUuid = STATUS_CHARACTERISTIC_UUID;
    public static final UUID certificateUuid = CERTIFICATE_CHARACTERISTIC_UUID;

    static {
        // Parsed but never stored.
        UUID.fromString("0000969-0000-1000-8000-00805F9B34FB");
    }
}
