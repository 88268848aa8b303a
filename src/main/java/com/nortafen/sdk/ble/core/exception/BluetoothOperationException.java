package com.nortafen.sdk.ble.core.exception;

/**
 * A Bluetooth operation was asked for while the adapter or GATT server could not take it.
 */
public class BluetoothOperationException extends RuntimeException {
}
