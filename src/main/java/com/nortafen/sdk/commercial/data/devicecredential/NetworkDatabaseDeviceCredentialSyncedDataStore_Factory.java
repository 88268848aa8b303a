/*
 * Creates NetworkDatabaseDeviceCredentialSyncedDataStore objects for Dagger. On each get() it asks
 * each of its three providers for the network credential source, the database credential store and
 * the synced-observable factory, in that order, and passes them to newInstance. newInstance calls
 * the package-private constructor, which this factory can reach because it sits in the same
 * package.
 */
package com.nortafen.sdk.commercial.data.devicecredential;

import com.nortafen.sdk.commercial.network.wallet.values.DeviceCredential;
import com.nortafen.sdk.common.sync.DataSource;
import com.nortafen.sdk.common.sync.DataStore;
import com.nortafen.sdk.common.sync.SyncedDataSourceObservableFactory;
import java.util.List;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkDatabaseDeviceCredentialSyncedDataStore_Factory implements Factory<NetworkDatabaseDeviceCredentialSyncedDataStore> {
  /**
   * Yields the credential-list DataSource, bound in CommunicationModule to the network source.
   */
  private final Provider<DataSource<List<DeviceCredential>>> networkDataSourceProvider;

  /**
   * Yields the credential-list DataStore, bound in SyncedDataModule to the database store.
   */
  private final Provider<DataStore<List<DeviceCredential>>> databaseDataStoreProvider;

  /**
   * Yields the factory that combines the two; SyncedDataModule binds the cache-first one.
   */
  private final Provider<SyncedDataSourceObservableFactory> syncedDataSourceObservableFactoryProvider;

  public NetworkDatabaseDeviceCredentialSyncedDataStore_Factory(
      Provider<DataSource<List<DeviceCredential>>> networkDataSourceProvider,
      Provider<DataStore<List<DeviceCredential>>> databaseDataStoreProvider,
      Provider<SyncedDataSourceObservableFactory> syncedDataSourceObservableFactoryProvider) {
    this.networkDataSourceProvider = networkDataSourceProvider;
    this.databaseDataStoreProvider = databaseDataStoreProvider;
    this.syncedDataSourceObservableFactoryProvider = syncedDataSourceObservableFactoryProvider;
  }

  @Override
  public NetworkDatabaseDeviceCredentialSyncedDataStore get() {
    // A new synced store is built on every call; only the dependencies may be shared, according to
    // their own bindings.
    return newInstance(networkDataSourceProvider.get(), databaseDataStoreProvider.get(), syncedDataSourceObservableFactoryProvider.get());
  }

  public static NetworkDatabaseDeviceCredentialSyncedDataStore_Factory create(
      Provider<DataSource<List<DeviceCredential>>> networkDataSourceProvider,
      Provider<DataStore<List<DeviceCredential>>> databaseDataStoreProvider,
      Provider<SyncedDataSourceObservableFactory> syncedDataSourceObservableFactoryProvider) {
    return new NetworkDatabaseDeviceCredentialSyncedDataStore_Factory(networkDataSourceProvider, databaseDataStoreProvider, syncedDataSourceObservableFactoryProvider);
  }

  /**
   * Builds the store from dependencies that already exist, with no providers involved.
   */
  public static NetworkDatabaseDeviceCredentialSyncedDataStore newInstance(DataSource<List<DeviceCredential>> networkDataSource, DataStore<List<DeviceCredential>> databaseDataStore, SyncedDataSourceObservableFactory syncedDataSourceObservableFactory) {
    return new NetworkDatabaseDeviceCredentialSyncedDataStore(networkDataSource, databaseDataStore, syncedDataSourceObservableFactory);
  }
}
