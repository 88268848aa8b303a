/*
 * Dependency-injection factory for KeyService that holds providers for the data store and the
 * permission client. get asks each provider for a value and constructs a new KeyService on every
 * call. create wraps the two providers, while newInstance builds directly from ready values
 * without going through providers.
 */
package com.nortafen.sdk.residential.key;

import com.nortafen.sdk.residential.key.network.PermissionClient;
import com.nortafen.sdk.residential.persistence.SdkDataStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class KeyService_Factory implements Factory<KeyService> {
  private final Provider<SdkDataStore> storeProvider;

  private final Provider<PermissionClient> permissionClientProvider;

  public KeyService_Factory(Provider<SdkDataStore> storeProvider,
                            Provider<PermissionClient> permissionClientProvider) {
    this.storeProvider = storeProvider;
    this.permissionClientProvider = permissionClientProvider;
  }

  @Override
  public KeyService get() {
    return new KeyService(storeProvider.get(), permissionClientProvider.get());
  }

  public static KeyService_Factory create(
      Provider<SdkDataStore> storeProvider,
      Provider<PermissionClient> permissionClientProvider) {
    return new KeyService_Factory(storeProvider, permissionClientProvider);
  }

  public static KeyService newInstance(SdkDataStore store, PermissionClient permissionClient) {
    return new KeyService(store, permissionClient);
  }
}
