/*
 * Builds NetworkDatabaseReaderSyncedDataSource objects for Dagger. Each get() asks three
 * providers, in this order, for the network reader store, the database reader store and the
 * synced-observable factory, then passes them to newInstance. The two store providers have the
 * same type, so only their position and the qualifiers in SyncedDataModule keep them apart.
 */
package com.nortafen.sdk.commercial.data.reader;

import com.nortafen.sdk.common.sync.SyncedDataSourceObservableFactory;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkDatabaseReaderSyncedDataSource_Factory implements Factory<NetworkDatabaseReaderSyncedDataSource> {
  /**
   * The reader store meant to be the one named "network" in SyncedDataModule.
   */
  private final Provider<ReaderDataStore> networkReaderSourceProvider;

  /**
   * The reader store meant to be the one named "database". Swapping it with the network provider
   * would compile, because both have the same type.
   */
  private final Provider<ReaderDataStore> databaseReaderSourceProvider;

  /**
   * The synced-observable factory, which SyncedDataModule binds to the cache-first one.
   */
  private final Provider<SyncedDataSourceObservableFactory> cacheFirstSyncedDataSourceObservableFactoryProvider;

  public NetworkDatabaseReaderSyncedDataSource_Factory(
      Provider<ReaderDataStore> networkReaderSourceProvider,
      Provider<ReaderDataStore> databaseReaderSourceProvider,
      Provider<SyncedDataSourceObservableFactory> cacheFirstSyncedDataSourceObservableFactoryProvider) {
    this.networkReaderSourceProvider = networkReaderSourceProvider;
    this.databaseReaderSourceProvider = databaseReaderSourceProvider;
    this.cacheFirstSyncedDataSourceObservableFactoryProvider = cacheFirstSyncedDataSourceObservableFactoryProvider;
  }

  @Override
  public NetworkDatabaseReaderSyncedDataSource get() {
    // The argument order must match the constructor: network first, then database, then the
    // factory.
    return newInstance(networkReaderSourceProvider.get(), databaseReaderSourceProvider.get(), cacheFirstSyncedDataSourceObservableFactoryProvider.get());
  }

  public static NetworkDatabaseReaderSyncedDataSource_Factory create(
      Provider<ReaderDataStore> networkReaderSourceProvider,
      Provider<ReaderDataStore> databaseReaderSourceProvider,
      Provider<SyncedDataSourceObservableFactory> cacheFirstSyncedDataSourceObservableFactoryProvider) {
    return new NetworkDatabaseReaderSyncedDataSource_Factory(networkReaderSourceProvider, databaseReaderSourceProvider, cacheFirstSyncedDataSourceObservableFactoryProvider);
  }

  public static NetworkDatabaseReaderSyncedDataSource newInstance(ReaderDataStore networkReaderSource, ReaderDataStore databaseReaderSource, SyncedDataSourceObservableFactory cacheFirstSyncedDataSourceObservableFactory) {
    return new NetworkDatabaseReaderSyncedDataSource(networkReaderSource, databaseReaderSource, cacheFirstSyncedDataSourceObservableFactory);
  }
}
