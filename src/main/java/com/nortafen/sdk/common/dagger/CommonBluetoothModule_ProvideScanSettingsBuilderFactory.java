/*
 * Hands out the BluetoothDefaultScanSettingsBuilder from CommonBluetoothModule's static provider,
 * rejecting null. With no dependencies, one shared factory instance is enough.
 */
package com.nortafen.sdk.common.dagger;

import com.nortafen.sdk.residential.hardware.BluetoothDefaultScanSettingsBuilder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CommonBluetoothModule_ProvideScanSettingsBuilderFactory implements Factory<BluetoothDefaultScanSettingsBuilder> {
  @Override
  public BluetoothDefaultScanSettingsBuilder get() {
    return provideScanSettingsBuilder();
  }

  public static CommonBluetoothModule_ProvideScanSettingsBuilderFactory create() {
    // The holder class defers creating the factory until the first create() call and then returns
    // that same object every time.
    return InstanceHolder.INSTANCE;
  }

  public static BluetoothDefaultScanSettingsBuilder provideScanSettingsBuilder() {
    // Throws NullPointerException with this message if the module method returns null.
    return Preconditions.checkNotNull(CommonBluetoothModule.provideScanSettingsBuilder(), "Cannot return null from a non-@Nullable @Provides method");
  }

  private static final class InstanceHolder {
    private static final CommonBluetoothModule_ProvideScanSettingsBuilderFactory INSTANCE = new CommonBluetoothModule_ProvideScanSettingsBuilderFactory();
  }
}
