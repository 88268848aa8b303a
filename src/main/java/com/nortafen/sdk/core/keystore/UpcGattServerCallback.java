/*
 * Android GATT server callback subclass with no overrides, held by DaggerBluetoothComponent and
 * passed into SessionDependencies.
 */
package com.nortafen.sdk.core.keystore;

import android.bluetooth.BluetoothGattServerCallback;

public final class UpcGattServerCallback extends BluetoothGattServerCallback {

}
