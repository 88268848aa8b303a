package com.nortafen.sdk.support.bluetooth.service;

import com.nortafen.sdk.common.compatibility.model.DeviceCompatibilityInfo;

import java.util.UUID;

/**
 * Commands to the Bluetooth service.
 */
public interface IBluetoothServiceClient {
    void startAdvertising();

    void stopAdvertising();

    void shutdownBluetooth();

    void startScan(UUID hardwareDeviceId);

    void stopScan();

    void updateDeviceInfo(DeviceCompatibilityInfo deviceInfo);
}
