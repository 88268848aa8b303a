package com.nortafen.sdk.ble.core.exception;

/**
 * The Bluetooth adapter (or its LE scanner) is not there, typically because Bluetooth is off.
 */
public class BluetoothAdapterException extends RuntimeException {
}
