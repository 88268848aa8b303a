/*
 * Turns each Bluetooth command into an explicit intent carrying an action string and starts
 * BluetoothService with it. The configuration is kept in a static field that each constructor call
 * and updateDeviceInfo replace, and that the service's package reads through getConfiguration.
 * Only startScan adds extras: a scan target built from the reader's UUID.
 */
package com.nortafen.sdk.support.bluetooth.service;

import android.content.Context;
import android.content.Intent;

import com.nortafen.sdk.common.compatibility.model.DeviceCompatibilityInfo;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Sends each command to the BluetoothService as an intent. The service reads the configuration
 * from here, since an intent can't carry it.
 */
@Singleton
public class BluetoothServiceClient implements IBluetoothServiceClient {

    /**
     * volatile, so a configuration written on one thread is seen by code that reads it on another.
     */
    private static volatile BluetoothServiceConfiguration configuration;

    private final Context context;

    @Inject
    public BluetoothServiceClient(Context context, BluetoothServiceConfiguration configuration) {
        this.context = context;
        // Every new instance replaces the configuration for all readers.
        BluetoothServiceClient.configuration = configuration;
    }

    static BluetoothServiceConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * A null filterUuid sends the bare action with no extras.
     */
    private void send(String action, UUID filterUuid) {
        Intent intent = new Intent(context, BluetoothService.class).setAction(action);
        if (filterUuid != null) {
            // A scan for a given reader connects as soon as it is seen (an action scan).
            intent.putExtras(new ScanArguments(filterUuid, false).toBundle());
        }
        context.startService(intent);
    }

    @Override
    public void startAdvertising() {
        send(BluetoothService.ACTION_START_ADVERTISING, null);
    }

    @Override
    public void stopAdvertising() {
        send(BluetoothService.ACTION_STOP_ADVERTISING, null);
    }

    @Override
    public void shutdownBluetooth() {
        send(BluetoothService.ACTION_SHUTDOWN, null);
    }

    @Override
    public void startScan(UUID hardwareDeviceId) {
        send(BluetoothService.ACTION_START_SCAN, hardwareDeviceId);
    }

    @Override
    public void stopScan() {
        send(BluetoothService.ACTION_STOP_SCAN, null);
    }

    @Override
    public void updateDeviceInfo(DeviceCompatibilityInfo deviceInfo) {
        // The configuration can't be changed in place, so a copy with the new device info replaces
        // it before the intent goes out.
        configuration = configuration.toBuilder().setDeviceInfo(deviceInfo).build();
        send(BluetoothService.ACTION_UPDATE_DEVICE_INFO, null);
    }
}
