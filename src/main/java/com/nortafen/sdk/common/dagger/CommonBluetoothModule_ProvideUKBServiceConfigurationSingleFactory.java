/*
 * Assembles a BluetoothServiceConfiguration from five inputs by delegating to
 * CommonBluetoothModule.provideUKBServiceConfigurationSingle. The inputs are advertise settings,
 * scan settings, a protocol machine, the SDK Configuration and a list of GATT service UUIDs. The
 * constructor only stores the providers. On get(), four of them are resolved to values while the
 * protocol-machine provider is passed through untouched. A null result from the module method is
 * turned into a NullPointerException.
 */
package com.nortafen.sdk.common.dagger;

import com.nortafen.sdk.Configuration;
import com.nortafen.sdk.residential.hardware.BluetoothDefaultAdvertiseSettingsBuilder;
import com.nortafen.sdk.residential.hardware.BluetoothDefaultScanSettingsBuilder;
import com.nortafen.sdk.support.bluetooth.protocol.BluetoothProtocolMachine;
import com.nortafen.sdk.support.bluetooth.service.BluetoothServiceConfiguration;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.List;
import java.util.UUID;

import javax.inject.Provider;

public final class CommonBluetoothModule_ProvideUKBServiceConfigurationSingleFactory implements Factory<BluetoothServiceConfiguration> {
  private final Provider<BluetoothDefaultAdvertiseSettingsBuilder> advertiseSettingsBuilderProvider;

  private final Provider<BluetoothDefaultScanSettingsBuilder> scanSettingsBuilderProvider;

  /**
   * Kept as a Provider through to the module method, so the configuration can obtain a
   * BluetoothProtocolMachine later or more than once rather than receiving one fixed instance at
   * build time.
   */
  private final Provider<BluetoothProtocolMachine> machineProvider;

  private final Provider<Configuration> configurationProvider;

  /**
   * The UUID list arrives as a single binding, and this class neither inspects nor copies it.
   */
  private final Provider<List<UUID>> gattServiceUUIDProvider;

  public CommonBluetoothModule_ProvideUKBServiceConfigurationSingleFactory(
      Provider<BluetoothDefaultAdvertiseSettingsBuilder> advertiseSettingsBuilderProvider,
      Provider<BluetoothDefaultScanSettingsBuilder> scanSettingsBuilderProvider,
      Provider<BluetoothProtocolMachine> machineProvider,
      Provider<Configuration> configurationProvider,
      Provider<List<UUID>> gattServiceUUIDProvider) {
    this.advertiseSettingsBuilderProvider = advertiseSettingsBuilderProvider;
    this.scanSettingsBuilderProvider = scanSettingsBuilderProvider;
    this.machineProvider = machineProvider;
    this.configurationProvider = configurationProvider;
    this.gattServiceUUIDProvider = gattServiceUUIDProvider;
  }

  @Override
  public BluetoothServiceConfiguration get() {
    // Resolves the advertise builder, scan builder, Configuration and UUID list now, in argument
    // order, but hands machineProvider over unresolved. The module method therefore decides when a
    // protocol machine is created.
    return provideUKBServiceConfigurationSingle(advertiseSettingsBuilderProvider.get(), scanSettingsBuilderProvider.get(), machineProvider, configurationProvider.get(), gattServiceUUIDProvider.get());
  }

  public static CommonBluetoothModule_ProvideUKBServiceConfigurationSingleFactory create(
      Provider<BluetoothDefaultAdvertiseSettingsBuilder> advertiseSettingsBuilderProvider,
      Provider<BluetoothDefaultScanSettingsBuilder> scanSettingsBuilderProvider,
      Provider<BluetoothProtocolMachine> machineProvider,
      Provider<Configuration> configurationProvider,
      Provider<List<UUID>> gattServiceUUIDProvider) {
    // Only wraps the providers; no dependency is touched until get().
    return new CommonBluetoothModule_ProvideUKBServiceConfigurationSingleFactory(advertiseSettingsBuilderProvider, scanSettingsBuilderProvider, machineProvider, configurationProvider, gattServiceUUIDProvider);
  }

  /**
   * Static so the value can be built from already-resolved arguments without a factory instance.
   * The machine parameter stays a Provider to match the module method's signature.
   */
  public static BluetoothServiceConfiguration provideUKBServiceConfigurationSingle(
      BluetoothDefaultAdvertiseSettingsBuilder advertiseSettingsBuilder,
      BluetoothDefaultScanSettingsBuilder scanSettingsBuilder,
      Provider<BluetoothProtocolMachine> machine, Configuration configuration,
      List<UUID> gattServiceUUID) {
    // Any null returned by the module method throws NullPointerException with this message.
    return Preconditions.checkNotNull(CommonBluetoothModule.provideUKBServiceConfigurationSingle(advertiseSettingsBuilder, scanSettingsBuilder, machine, configuration, gattServiceUUID), "Cannot return null from a non-@Nullable @Provides method");
  }
}
