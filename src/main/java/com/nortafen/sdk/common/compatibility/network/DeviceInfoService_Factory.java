/*
 * Dagger factory that builds DeviceInfoService from a compatibility client provider and a device
 * info result data store provider. It queries both on every get() call and passes them to the
 * constructor in that order.
 */
package com.nortafen.sdk.common.compatibility.network;

import com.nortafen.sdk.common.sync.DataStore;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger data for the DeviceInfoService
 *
 */
public final class DeviceInfoService_Factory implements Factory<DeviceInfoService> {
  private final Provider<CompatibilityClient> compatibilityClientProvider;

  private final Provider<DataStore<DeviceInfoResult>> dataStoreProvider;

  public DeviceInfoService_Factory(
      Provider<CompatibilityClient> compatibilityClientProvider,
      Provider<DataStore<DeviceInfoResult>> dataStoreProvider) {
    this.compatibilityClientProvider = compatibilityClientProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public DeviceInfoService get() {
    return new DeviceInfoService(
        compatibilityClientProvider.get(),
        dataStoreProvider.get());
  }

  /**
   * Only stores the providers; nothing is resolved until get() runs.
   */
  public static DeviceInfoService_Factory create(
      Provider<CompatibilityClient> compatibilityClientProvider,
      Provider<DataStore<DeviceInfoResult>> dataStoreProvider) {
    return new DeviceInfoService_Factory(compatibilityClientProvider, dataStoreProvider);
  }

  /**
   * Builds the service directly from ready values, without the providers, for callers that already
   * hold both dependencies.
   */
  public static DeviceInfoService newInstance(
      CompatibilityClient compatibilityClient,
      DataStore<DeviceInfoResult> dataStore) {
    return new DeviceInfoService(compatibilityClient, dataStore);
  }
}
