package com.nortafen.sdk.ble.core.exception;

/**
 * The Bluetooth stack is in a state that fails the request (e.g. a GATT server that won't open).
 */
public class BluetoothStateException extends RuntimeException {
}
