/*
 * Hands out the BluetoothDefaultAdvertiseSettingsBuilder from CommonBluetoothModule's static
 * provider, after rejecting a null result. It takes no inputs, so a single stateless factory
 * instance serves every caller.
 */
package com.nortafen.sdk.common.dagger;

import com.nortafen.sdk.residential.hardware.BluetoothDefaultAdvertiseSettingsBuilder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CommonBluetoothModule_ProvideAdvertiseSettingsBuilderFactory implements Factory<BluetoothDefaultAdvertiseSettingsBuilder> {
  @Override
  public BluetoothDefaultAdvertiseSettingsBuilder get() {
    return provideAdvertiseSettingsBuilder();
  }

  public static CommonBluetoothModule_ProvideAdvertiseSettingsBuilderFactory create() {
    // InstanceHolder is loaded by the JVM only on first access, which gives a lazily created,
    // thread-safe single factory without locking.
    return InstanceHolder.INSTANCE;
  }

  public static BluetoothDefaultAdvertiseSettingsBuilder provideAdvertiseSettingsBuilder() {
    // A null from the module method throws NullPointerException here with this message instead of
    // passing null into the graph.
    return Preconditions.checkNotNull(CommonBluetoothModule.provideAdvertiseSettingsBuilder(), "Cannot return null from a non-@Nullable @Provides method");
  }

  private static final class InstanceHolder {
    private static final CommonBluetoothModule_ProvideAdvertiseSettingsBuilderFactory INSTANCE = new CommonBluetoothModule_ProvideAdvertiseSettingsBuilderFactory();
  }
}
