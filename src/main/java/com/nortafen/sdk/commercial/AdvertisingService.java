/*
 * Tracks whether Bluetooth advertising is running and reacts to adapter state broadcasts. A
 * STATE_OFF broadcast calls shutdown, which records whether advertising was on. A later STATE_ON
 * broadcast calls start again only if that recorded flag is set. start and stop call the Bluetooth
 * service client directly and update both flags together, so an explicit stop also cancels the
 * automatic restart.
 */
package com.nortafen.sdk.commercial;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortafen.sdk.support.bluetooth.service.IBluetoothServiceClient;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;

import javax.inject.Inject;

public class AdvertisingService extends BroadcastReceiver {

    private final IBluetoothServiceClient bluetoothServiceClient;
    private boolean isAdvertising;
    private boolean wasAdvertisingBeforeShutdown;

    @Inject
    AdvertisingService(IBluetoothServiceClient bluetoothServiceClient) {
        this.bluetoothServiceClient = bluetoothServiceClient;
        isAdvertising = false;
        wasAdvertisingBeforeShutdown = false;
    }

    public boolean isAdvertising() {
        return isAdvertising;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without EXTRA_STATE falls back to STATE_TURNING_OFF, which matches neither
        // case below, so it is ignored.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.STATE_TURNING_OFF);

        switch (state) {
            case BluetoothAdapter.STATE_ON:
                if (wasAdvertisingBeforeShutdown) {
                    start();
                }
                break;

            case BluetoothAdapter.STATE_OFF:
                shutdown();
                break;
        }
    }

    public boolean shutdown() {
        // Captures the flag before the client call so the next STATE_ON broadcast knows whether to
        // resume.
        wasAdvertisingBeforeShutdown = isAdvertising;
        bluetoothServiceClient.shutdownBluetooth();
        return wasAdvertisingBeforeShutdown;
    }

    public void start() {
        // This only logs a warning; startAdvertising is still called again below.
        if (isAdvertising) {
            Unilog.w(UnikeyLogTags.BLUETOOTH_STATE, "Advertising service is already started");
        }

        bluetoothServiceClient.startAdvertising();
        wasAdvertisingBeforeShutdown = true;
        isAdvertising = true;
    }

    public boolean stop() {
        boolean oldAdvertising = isAdvertising;
        bluetoothServiceClient.stopAdvertising();
        isAdvertising = false;
        // Clearing this flag stops a later STATE_ON broadcast from restarting advertising after an
        // explicit stop.
        wasAdvertisingBeforeShutdown = false;
        return oldAdvertising;
    }
}
