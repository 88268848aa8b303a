/*
 * Dagger factory for LockHistoryRepository. It pairs a DataUpdater, which takes a
 * LockHistoryCertResult and yields a LockHistoryResponse, with a SequenceNumberDataStore. Each
 * get() resolves both providers and constructs a new repository.
 */
package com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.repo;

import com.nortafen.sdk.common.sync.DataUpdater;
import com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.local.SequenceNumberDataStore;
import com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.remote.response.LockHistoryResponse;
import com.nortafen.sdk.support.protocol.callback.model.LockHistoryCertResult;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LockHistoryRepository_Factory implements Factory<LockHistoryRepository> {
  /**
   * The generic types fix the updater's input as the certificate result and its output as the
   * server response. Any bound updater must match these types exactly.
   */
  private final Provider<DataUpdater<LockHistoryCertResult, LockHistoryResponse>> updaterProvider;

  private final Provider<SequenceNumberDataStore> storeProvider;

  public LockHistoryRepository_Factory(
      Provider<DataUpdater<LockHistoryCertResult, LockHistoryResponse>> updaterProvider,
      Provider<SequenceNumberDataStore> storeProvider) {
    this.updaterProvider = updaterProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public LockHistoryRepository get() {
    // The updater is resolved before the store, and a new repository is created on every call.
    // newInstance() is the same construction for callers that already hold the instances.
    return newInstance(updaterProvider.get(), storeProvider.get());
  }

  public static LockHistoryRepository_Factory create(
      Provider<DataUpdater<LockHistoryCertResult, LockHistoryResponse>> updaterProvider,
      Provider<SequenceNumberDataStore> storeProvider) {
    return new LockHistoryRepository_Factory(updaterProvider, storeProvider);
  }

  public static LockHistoryRepository newInstance(
      DataUpdater<LockHistoryCertResult, LockHistoryResponse> updater,
      SequenceNumberDataStore store) {
    return new LockHistoryRepository(updater, store);
  }
}
