/*
 * Starts, stops and updates one BLE advertising set through the adapter's advertiser and a single
 * reused AdvertisingCallback. The advertiser field is non-null only while advertising is
 * considered active: startAdvertising sets it, and both a failed start and stopAdvertising clear
 * it. Start, stop and update are synchronized on the controller, and start blocks for up to 128 ms
 * waiting for confirmation. Parameters and data are built from their builders up front; new data
 * set by setAdvertiseData reaches a running advertisement only through updateAdvertisement.
 */
package com.nortafen.sdk.bluetooth.advertising;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetParameters;

import com.nortafen.sdk.bluetooth.peripheral.adapter.AdapterProvider;
import com.nortafen.sdk.bluetooth.peripheral.adapter.AdapterWrapper;
import com.nortafen.sdk.bluetooth.peripheral.adapter.AdvertiserWrapper;
import com.nortafen.sdk.ble.advertising.error.AdvertiseException;
import com.nortafen.sdk.ble.core.exception.BluetoothOperationException;
import com.nortafen.sdk.residential.hardware.BluetoothAdvertiseDataBuilder;
import com.nortafen.sdk.residential.hardware.BluetoothDefaultAdvertiseSettingsBuilder;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;

import java.util.Observable;

public class AdvertisingController extends Observable {

    private AdapterProvider adapterProvider;
    private AdvertiserWrapper advertiser;
    private AdvertisingCallback callback;

    /**
     * Stays null when no default settings builder is given, and is passed to start as it is.
     */
    private AdvertisingSetParameters advertisingParameters;
    private AdvertiseData advertiseData;

    public AdvertisingController(AdapterProvider adapterProvider,
            BluetoothAdvertiseDataBuilder initialAdvertiseData,
            BluetoothDefaultAdvertiseSettingsBuilder defaultParameters) {

        if (defaultParameters != null) {
            advertisingParameters = defaultParameters.build();
        }

        this.adapterProvider = adapterProvider;
        setAdvertiseData(initialAdvertiseData);
        callback = new AdvertisingCallback();
    }

    /**
     * Steps run in order: reset the latch, check the adapter, get the advertiser, start, wait. It
     * throws BluetoothOperationException when the adapter is unavailable, AdvertiseException when
     * the advertiser is disabled or the start is not confirmed, and InterruptedException from the
     * wait.
     */
    public synchronized void startAdvertising() throws AdvertiseException, BluetoothOperationException, InterruptedException {
        Unilog.v(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Start Advertising");

        // A second call while advertising only logs a warning and returns without an error.
        if (advertiser != null) {
            Unilog.w(UnikeyLogTags.BLUETOOTH_STATE, "Can't start Advertising. Already Advertising");
            return;
        }

        // Resetting first makes awaitStart wait for this start's callback, not one left over from
        // an earlier call.
        callback.resetLatch();

        AdapterWrapper adapter = adapterProvider.getAdapter();

        if (!adapter.isAvailable()) {
            BluetoothOperationException bluetoothOperationException = new BluetoothOperationException();
            Unilog.e(UnikeyLogTags.BLUETOOTH_FAILURE, "Couldn't Access Bluetooth Adapter",
                    bluetoothOperationException);
            throw bluetoothOperationException;
        }

        advertiser = adapter.getAdvertiser();
        if (!advertiser.isEnabled()) {
            // Cleared before throwing, so a later call starts from the idle state.
            advertiser = null;

            AdvertiseException e = new AdvertiseException();
            Unilog.e(UnikeyLogTags.BLUETOOTH_FAILURE, "Advertiser Isn't Enabled", e);
            throw e;
        }
        advertiser.start(advertisingParameters, advertiseData, callback);

        // On failure, it stops with the same callback, logs any IllegalStateException from stop,
        // and clears advertiser so the controller is idle again.
        if (!callback.awaitStart()) {
            try {
                advertiser.stop(callback);
            } catch (IllegalStateException e) {
                Unilog.i(UnikeyLogTags.BLUETOOTH_FAILURE, e.getMessage(), e);
            }
            advertiser = null;

            AdvertiseException e = new AdvertiseException();
            Unilog.e(UnikeyLogTags.BLUETOOTH_FAILURE, "Failed to Start Advertising!", e);
            throw e;
        }

        Unilog.v(UnikeyLogTags.BLUETOOTH_STATE, "Started Advertising");
    }

    /**
     * A null builder is ignored and the previous data kept. A non-null one is built at once, which
     * does not change a running advertisement.
     */
    public void setAdvertiseData(BluetoothAdvertiseDataBuilder newAdvertiseData) {
        if (newAdvertiseData != null) {
            this.advertiseData = newAdvertiseData.build();
        }
    }

    /**
     * Can be called while idle, when it only clears the field and logs.
     */
    public synchronized void stopAdvertising() {
        Unilog.v(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Stop Advertising");

        if (advertiser != null) {
            try {
                advertiser.stop(callback);
            } catch (IllegalStateException e) {
                Unilog.i(UnikeyLogTags.BLUETOOTH_FAILURE, e.getMessage(), e);
            }
        }

        advertiser = null;
        Unilog.v(UnikeyLogTags.BLUETOOTH_STATE, "Stopped Advertising");
    }

    /**
     * Does nothing while idle; otherwise it sends the current advertiseData to the set recorded by
     * the callback.
     */
    public synchronized void updateAdvertisement() {

        Unilog.v(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Update Advertisement");

        if (advertiser == null) {
            return;
        }

        advertiser.update(callback.getAdvertisingSet(), advertiseData);
    }
}
