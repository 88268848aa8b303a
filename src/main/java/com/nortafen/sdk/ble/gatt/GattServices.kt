/*
 * Builds GATT service definitions: createServices calls the given factory once per UUID and
 * attaches a fresh set of four characteristics to each, giving one service per input UUID in the
 * same order; an empty list gives no services.
 */
@file:JvmName("GattServices")

package com.nortafen.sdk.ble.gatt

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService

import java.util.UUID

fun createServices(uuids: List<UUID>,
                   serviceFactory: (UUID) -> BluetoothGattService): List<BluetoothGattService> =
        uuids.map { uuid ->
            val service = serviceFactory(uuid)
            // A new array is built for each service, so no characteristic object is added to two
            // services.
            defaultCharacteristics().forEach {
                service.addCharacteristic(it)
            }
            service
        }

private fun defaultCharacteristics(): Array<BluetoothGattCharacteristic> = createCharacteristics()

/**
 * Command is read-only, status write-only, and data and certificate allow both read and write,
 * each permission matching its property.
 */
private fun createCharacteristics(): Array<BluetoothGattCharacteristic> =
        arrayOf(
                BluetoothGattCharacteristic(GattUuids.commandUuid,
                        BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_READ),
                BluetoothGattCharacteristic(GattUuids.dataUuid,
                        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_WRITE or BluetoothGattCharacteristic.PERMISSION_READ),
                BluetoothGattCharacteristic(GattUuids.statusUuid,
                        BluetoothGattCharacteristic.PROPERTY_WRITE,
                        BluetoothGattCharacteristic.PERMISSION_WRITE),
                BluetoothGattCharacteristic(GattUuids.certificateUuid,
                        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_WRITE or BluetoothGattCharacteristic.PERMISSION_READ)
        )
