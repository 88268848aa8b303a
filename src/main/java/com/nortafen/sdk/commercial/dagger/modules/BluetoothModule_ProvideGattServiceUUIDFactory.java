/*
 * Resolves the BaseUrl string from its provider on each get() and passes it to
 * BluetoothModule.provideGattServiceUUID, so the UUID list follows whatever base URL the graph
 * supplies.
 */
package com.nortafen.sdk.commercial.dagger.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.List;
import java.util.UUID;

import javax.inject.Provider;

public final class BluetoothModule_ProvideGattServiceUUIDFactory implements Factory<List<UUID>> {
  private final Provider<String> baseUrlProvider;

  public BluetoothModule_ProvideGattServiceUUIDFactory(Provider<String> baseUrlProvider) {
    this.baseUrlProvider = baseUrlProvider;
  }

  @Override
  public List<UUID> get() {
    return provideGattServiceUUID(baseUrlProvider.get());
  }

  public static BluetoothModule_ProvideGattServiceUUIDFactory create(
      Provider<String> baseUrlProvider) {
    return new BluetoothModule_ProvideGattServiceUUIDFactory(baseUrlProvider);
  }

  public static List<UUID> provideGattServiceUUID(String baseUrl) {
    // A URL without a known tag throws inside the module before this check runs, so the check only
    // guards against a null return.
    return Preconditions.checkNotNull(BluetoothModule.provideGattServiceUUID(baseUrl), "Cannot return null from a non-@Nullable @Provides method");
  }
}
