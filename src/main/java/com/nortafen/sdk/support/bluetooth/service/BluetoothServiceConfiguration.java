/*
 * Immutable settings bundle for the Bluetooth service, built through AutoValue's generated
 * subclass. builder() starts an empty one. toBuilder copies an existing one so that a single
 * property can be changed and rebuilt, as BluetoothServiceClient.updateDeviceInfo does with the
 * device info.
 */
package com.nortafen.sdk.support.bluetooth.service;

import android.app.Notification;

import com.nortafen.sdk.common.compatibility.model.DeviceCompatibilityInfo;
import com.nortafen.sdk.residential.hardware.BluetoothDefaultAdvertiseSettingsBuilder;
import com.nortafen.sdk.residential.hardware.BluetoothDefaultScanSettingsBuilder;
import com.nortafen.sdk.support.bluetooth.protocol.BluetoothProtocolMachine;

import java.util.List;
import java.util.UUID;

import javax.inject.Provider;

/**
 * What the Bluetooth service runs with: the protocol machines, the GATT services to offer, the
 * scan and advertise settings, the foreground notification and the phone's BLE quirks.
 */
public abstract class BluetoothServiceConfiguration {

    /**
     * A Provider rather than a single machine, so a machine is obtained through get() when one is
     * needed.
     */
    public abstract Provider<BluetoothProtocolMachine> getProtocolMachineBuilder();

    public abstract Notification getPersistentNotification();

    public abstract BluetoothDefaultScanSettingsBuilder getScanSettingsBuilder();

    public abstract long getGattServiceRegistrationDelayMs();

    public abstract BluetoothDefaultAdvertiseSettingsBuilder getAdvertiseSettingsBuilder();

    public abstract List<UUID> getGattServiceUUIDs();

    /**
     * Changed after construction by BluetoothServiceClient.updateDeviceInfo.
     */
    public abstract DeviceCompatibilityInfo getDeviceInfo();

    public abstract Builder toBuilder();

    public static Builder builder() {
        // Returns AutoValue's generated builder; no property here is marked nullable, so build()
        // throws if any setter was not called.
        return new AutoValue_BluetoothServiceConfiguration.Builder();
    }

    public abstract static class Builder {
        public abstract Builder setProtocolMachineBuilder(Provider<BluetoothProtocolMachine> protocolMachineBuilder);

        public abstract Builder setPersistentNotification(Notification persistentNotification);

        public abstract Builder setScanSettingsBuilder(BluetoothDefaultScanSettingsBuilder scanSettingsBuilder);

        public abstract Builder setGattServiceRegistrationDelayMs(long gattServiceRegistrationDelayMs);

        public abstract Builder setAdvertiseSettingsBuilder(BluetoothDefaultAdvertiseSettingsBuilder advertiseSettingsBuilder);

        public abstract Builder setGattServiceUUIDs(List<UUID> gattServiceUUIDs);

        public abstract Builder setDeviceInfo(DeviceCompatibilityInfo deviceInfo);

        public abstract BluetoothServiceConfiguration build();
    }
}
