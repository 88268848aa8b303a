/*
 * Dagger factory that constructs NetworkUpgradeInfoSource around the synced software update data
 * source. get asks the provider for the data source and passes it to newInstance, which calls the
 * constructor. create only wraps the provider, so nothing is built until get runs.
 */
package com.nortafen.sdk.commercial.bluetooth;

import com.nortafen.sdk.commercial.data.organization.SoftwareUpdateSyncedDataSource;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkUpgradeInfoSource_Factory implements Factory<NetworkUpgradeInfoSource> {
  private final Provider<SoftwareUpdateSyncedDataSource> softwareUpdateSyncedDataSourceProvider;

  public NetworkUpgradeInfoSource_Factory(
      Provider<SoftwareUpdateSyncedDataSource> softwareUpdateSyncedDataSourceProvider) {
    this.softwareUpdateSyncedDataSourceProvider = softwareUpdateSyncedDataSourceProvider;
  }

  @Override
  public NetworkUpgradeInfoSource get() {
    // The provider is resolved on each get, so every call yields a new NetworkUpgradeInfoSource.
    return newInstance(softwareUpdateSyncedDataSourceProvider.get());
  }

  public static NetworkUpgradeInfoSource_Factory create(
      Provider<SoftwareUpdateSyncedDataSource> softwareUpdateSyncedDataSourceProvider) {
    return new NetworkUpgradeInfoSource_Factory(softwareUpdateSyncedDataSourceProvider);
  }

  public static NetworkUpgradeInfoSource newInstance(SoftwareUpdateSyncedDataSource softwareUpdateSyncedDataSource) {
    return new NetworkUpgradeInfoSource(softwareUpdateSyncedDataSource);
  }
}
