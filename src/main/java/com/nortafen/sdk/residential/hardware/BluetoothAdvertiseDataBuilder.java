package com.nortafen.sdk.residential.hardware;

import android.bluetooth.le.AdvertiseData;

/**
 * Makes the data the phone advertises to readers.
 */
public interface BluetoothAdvertiseDataBuilder {
    AdvertiseData build();
}
