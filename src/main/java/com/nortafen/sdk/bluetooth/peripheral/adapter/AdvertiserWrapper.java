package com.nortafen.sdk.bluetooth.peripheral.adapter;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;

/**
 * The LE advertiser, driven through the advertising-set API; null while Bluetooth is off.
 */
public class AdvertiserWrapper {
    private final BluetoothLeAdvertiser advertiser;

    public AdvertiserWrapper(BluetoothLeAdvertiser advertiser) {
        this.advertiser = advertiser;
    }

    public boolean isEnabled() {
        return advertiser != null;
    }

    public void start(AdvertisingSetParameters parameters, AdvertiseData data, AdvertisingSetCallback callback) {
        advertiser.startAdvertisingSet(parameters, data, null, null, null, callback);
    }

    public void stop(AdvertisingSetCallback callback) {
        advertiser.stopAdvertisingSet(callback);
    }

    /**
     * No set yet (the start callback has not come) leaves the running data as it is.
     */
    public void update(AdvertisingSet advertisingSet, AdvertiseData data) {
        if (advertisingSet != null) {
            advertisingSet.setAdvertisingData(data);
        }
    }
}
