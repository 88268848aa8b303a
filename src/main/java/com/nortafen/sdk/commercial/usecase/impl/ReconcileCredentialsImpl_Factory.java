/*
 * Supplies ReconcileCredentialsImpl objects to Dagger from three providers: a device credential
 * synced store, a reader synced data source and a DeleteReaders use case. create and the
 * constructor only store the providers, so nothing is resolved until get() runs; get() then asks
 * each provider once, in that order, and hands the results to newInstance, which calls the
 * constructor.
 */
package com.nortafen.sdk.commercial.usecase.impl;

import com.nortafen.sdk.commercial.data.devicecredential.DeviceCredentialSyncedDataStore;
import com.nortafen.sdk.commercial.data.reader.ReaderSyncedDataSource;
import com.nortafen.sdk.commercial.usecase.DeleteReaders;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReconcileCredentialsImpl_Factory implements Factory<ReconcileCredentialsImpl> {
  /**
   * Providers are held rather than values so each get() call resolves its dependencies afresh;
   * whether that yields shared or new objects depends on the provider's scope.
   */
  private final Provider<DeviceCredentialSyncedDataStore> deviceCredentialSyncedDataStoreProvider;

  private final Provider<ReaderSyncedDataSource> readerSyncedDataSourceProvider;

  private final Provider<DeleteReaders> deleteReadersProvider;

  public ReconcileCredentialsImpl_Factory(
      Provider<DeviceCredentialSyncedDataStore> deviceCredentialSyncedDataStoreProvider,
      Provider<ReaderSyncedDataSource> readerSyncedDataSourceProvider,
      Provider<DeleteReaders> deleteReadersProvider) {
    this.deviceCredentialSyncedDataStoreProvider = deviceCredentialSyncedDataStoreProvider;
    this.readerSyncedDataSourceProvider = readerSyncedDataSourceProvider;
    this.deleteReadersProvider = deleteReadersProvider;
  }

  @Override
  public ReconcileCredentialsImpl get() {
    // Argument order must match the ReconcileCredentialsImpl constructor's parameter order, since
    // all three are passed by position.
    return newInstance(
        deviceCredentialSyncedDataStoreProvider.get(),
        readerSyncedDataSourceProvider.get(),
        deleteReadersProvider.get());
  }

  public static ReconcileCredentialsImpl_Factory create(
      Provider<DeviceCredentialSyncedDataStore> deviceCredentialSyncedDataStoreProvider,
      Provider<ReaderSyncedDataSource> readerSyncedDataSourceProvider,
      Provider<DeleteReaders> deleteReadersProvider) {
    return new ReconcileCredentialsImpl_Factory(
        deviceCredentialSyncedDataStoreProvider,
        readerSyncedDataSourceProvider,
        deleteReadersProvider);
  }

  public static ReconcileCredentialsImpl newInstance(
      DeviceCredentialSyncedDataStore deviceCredentialSyncedDataStore,
      ReaderSyncedDataSource readerSyncedDataSource,
      DeleteReaders deleteReaders) {
    return new ReconcileCredentialsImpl(
        deviceCredentialSyncedDataStore, readerSyncedDataSource, deleteReaders);
  }
}
