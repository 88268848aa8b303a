/*
 * Dagger factory that builds a NetworkDeviceCredentialDataSource from three providers. It caches
 * nothing: each get() resolves all three dependencies and calls the constructor, so any reuse of a
 * single instance has to come from whatever wraps this factory.
 */
package com.nortafen.sdk.commercial.data.devicecredential;

import com.nortafen.sdk.commercial.network.wallet.DeviceCredentialClient;
import com.nortafen.sdk.common.persistence.UniKeyDatabase;
import com.nortafen.sdk.residential.persistence.SdkDataStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkDeviceCredentialDataSource_Factory implements Factory<NetworkDeviceCredentialDataSource> {
  private final Provider<DeviceCredentialClient> deviceCredentialClientProvider;

  private final Provider<UniKeyDatabase> uniKeyDatabaseProvider;

  private final Provider<SdkDataStore> sdkDataStoreProvider;

  public NetworkDeviceCredentialDataSource_Factory(
      Provider<DeviceCredentialClient> deviceCredentialClientProvider,
      Provider<UniKeyDatabase> uniKeyDatabaseProvider, Provider<SdkDataStore> sdkDataStoreProvider) {
    this.deviceCredentialClientProvider = deviceCredentialClientProvider;
    this.uniKeyDatabaseProvider = uniKeyDatabaseProvider;
    this.sdkDataStoreProvider = sdkDataStoreProvider;
  }

  @Override
  public NetworkDeviceCredentialDataSource get() {
    // The providers are queried in the constructor's parameter order on every call.
    return newInstance(deviceCredentialClientProvider.get(), uniKeyDatabaseProvider.get(), sdkDataStoreProvider.get());
  }

  public static NetworkDeviceCredentialDataSource_Factory create(
      Provider<DeviceCredentialClient> deviceCredentialClientProvider,
      Provider<UniKeyDatabase> uniKeyDatabaseProvider, Provider<SdkDataStore> sdkDataStoreProvider) {
    return new NetworkDeviceCredentialDataSource_Factory(deviceCredentialClientProvider, uniKeyDatabaseProvider, sdkDataStoreProvider);
  }

  /**
   * Builds an instance from dependencies that are already resolved, without using any provider.
   * This works because the factory shares a package with the class, whose constructor is
   * package-private.
   */
  public static NetworkDeviceCredentialDataSource newInstance(
      DeviceCredentialClient deviceCredentialClient, UniKeyDatabase uniKeyDatabase,
      SdkDataStore sdkDataStore) {
    return new NetworkDeviceCredentialDataSource(deviceCredentialClient, uniKeyDatabase, sdkDataStore);
  }
}
