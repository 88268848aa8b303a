/*
 * Supplies the Bluetooth service's configuration to Dagger. The two settings builders are
 * unscoped, but the configuration is a @Singleton, so every holder of it shares the builder
 * instances captured when it was first built. The protocol machine is passed as a Provider, so the
 * configuration can get a machine when it needs one instead of holding one fixed at setup.
 */
package com.nortafen.sdk.common.dagger;

import com.nortafen.sdk.Configuration;
import com.nortafen.sdk.residential.hardware.BluetoothDefaultAdvertiseSettingsBuilder;
import com.nortafen.sdk.residential.hardware.BluetoothDefaultScanSettingsBuilder;
import com.nortafen.sdk.support.bluetooth.protocol.BluetoothProtocolMachine;
import com.nortafen.sdk.support.bluetooth.service.BluetoothServiceConfiguration;

import dagger.Module;
import dagger.Provides;

import java.util.List;
import java.util.UUID;

import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * What the Bluetooth service runs with. Device compatibility info is added later, when the
 * compatibility data arrives (IBluetoothServiceClient.updateDeviceInfo).
 */
@Module
public abstract class CommonBluetoothModule {

    /** Wait before registering each GATT service, so the stack has taken the previous one. */
    private static final long GATT_SERVICE_REGISTRATION_DELAY_MS = 100;

    /**
     * Unscoped: each injection site gets its own new builder.
     */
    @Provides
    static BluetoothDefaultAdvertiseSettingsBuilder provideAdvertiseSettingsBuilder() {
        return new BluetoothDefaultAdvertiseSettingsBuilder();
    }

    @Provides
    static BluetoothDefaultScanSettingsBuilder provideScanSettingsBuilder() {
        return new BluetoothDefaultScanSettingsBuilder();
    }

    @Provides
    @Singleton
    static BluetoothServiceConfiguration provideUKBServiceConfigurationSingle(
            BluetoothDefaultAdvertiseSettingsBuilder advertiseSettingsBuilder,
            BluetoothDefaultScanSettingsBuilder scanSettingsBuilder,
            Provider<BluetoothProtocolMachine> machine,
            Configuration configuration,
            List<UUID> gattServiceUUID) {
        return BluetoothServiceConfiguration.builder()
                .setAdvertiseSettingsBuilder(advertiseSettingsBuilder)
                .setScanSettingsBuilder(scanSettingsBuilder)
                .setProtocolMachineBuilder(machine)
                .setPersistentNotification(configuration.getPersistentNotification())
                .setGattServiceUUIDs(gattServiceUUID)
                .setGattServiceRegistrationDelayMs(GATT_SERVICE_REGISTRATION_DELAY_MS)
                .build();
    }
}
