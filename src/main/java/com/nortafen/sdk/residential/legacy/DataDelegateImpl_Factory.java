/*
 * Supplies DataDelegateImpl instances from nine Provider objects. get() pulls each dependency from
 * its provider at call time and builds a new instance through newInstance, while create only
 * stores the providers. LockManager alone is passed as a Lazy, so it is not resolved while
 * DataDelegateImpl is being built.
 */
package com.nortafen.sdk.residential.legacy;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortafen.sdk.common.persistence.Database;
import com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.LockHistoryService;
import com.nortafen.sdk.residential.network.legacy.AccountProvider;
import com.nortafen.sdk.residential.persistence.LockManager;
import com.nortafen.sdk.residential.persistence.UniKeyCertificateStore;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class DataDelegateImpl_Factory implements Factory<DataDelegateImpl> {
  /**
   * Each field holds a provider, not a value, and nothing is resolved until get() is called.
   */
  private final Provider<Context> contextProvider;

  private final Provider<UniKeyProtocolCallbackManager> callbackManagerProvider;

  private final Provider<AccountProvider> accountProviderProvider;

  private final Provider<LocalBroadcastManager> localBroadcastManagerProvider;

  private final Provider<TimeSyncService> timeSyncServiceProvider;

  private final Provider<LockHistoryService> lockHistoryServiceProvider;

  private final Provider<UniKeyCertificateStore> certificateStoreProvider;

  private final Provider<Database> databaseProvider;

  private final Provider<LockManager> lockManagerProvider;

  /**
   * Only stores the providers. No dependency is created here.
   */
  public DataDelegateImpl_Factory(
      Provider<Context> contextProvider,
      Provider<UniKeyProtocolCallbackManager> callbackManagerProvider,
      Provider<AccountProvider> accountProviderProvider,
      Provider<LocalBroadcastManager> localBroadcastManagerProvider,
      Provider<TimeSyncService> timeSyncServiceProvider,
      Provider<LockHistoryService> lockHistoryServiceProvider,
      Provider<UniKeyCertificateStore> certificateStoreProvider,
      Provider<Database> databaseProvider,
      Provider<LockManager> lockManagerProvider) {
    this.contextProvider = contextProvider;
    this.callbackManagerProvider = callbackManagerProvider;
    this.accountProviderProvider = accountProviderProvider;
    this.localBroadcastManagerProvider = localBroadcastManagerProvider;
    this.timeSyncServiceProvider = timeSyncServiceProvider;
    this.lockHistoryServiceProvider = lockHistoryServiceProvider;
    this.certificateStoreProvider = certificateStoreProvider;
    this.databaseProvider = databaseProvider;
    this.lockManagerProvider = lockManagerProvider;
  }

  /**
   * Eight dependencies are resolved on every call. DoubleCheck.lazy wraps the LockManager provider
   * so that it is fetched on the first Lazy.get() and the same result is reused for this instance
   * afterwards.
   */
  @Override
  public DataDelegateImpl get() {
    return newInstance(
        contextProvider.get(),
        callbackManagerProvider.get(),
        accountProviderProvider.get(),
        localBroadcastManagerProvider.get(),
        timeSyncServiceProvider.get(),
        lockHistoryServiceProvider.get(),
        certificateStoreProvider.get(),
        databaseProvider.get(),
        DoubleCheck.lazy(lockManagerProvider));
  }

  /**
   * Static entry point with the same effect as calling the constructor with these providers.
   */
  public static DataDelegateImpl_Factory create(
      Provider<Context> contextProvider,
      Provider<UniKeyProtocolCallbackManager> callbackManagerProvider,
      Provider<AccountProvider> accountProviderProvider,
      Provider<LocalBroadcastManager> localBroadcastManagerProvider,
      Provider<TimeSyncService> timeSyncServiceProvider,
      Provider<LockHistoryService> lockHistoryServiceProvider,
      Provider<UniKeyCertificateStore> certificateStoreProvider,
      Provider<Database> databaseProvider,
      Provider<LockManager> lockManagerProvider) {
    return new DataDelegateImpl_Factory(
        contextProvider,
        callbackManagerProvider,
        accountProviderProvider,
        localBroadcastManagerProvider,
        timeSyncServiceProvider,
        lockHistoryServiceProvider,
        certificateStoreProvider,
        databaseProvider,
        lockManagerProvider);
  }

  /**
   * Builds from ready values without the providers, and the caller supplies its own Lazy for
   * LockManager. Constructing DataDelegateImpl also starts time-sync and lock-history setup, so
   * each call has those side effects.
   */
  public static DataDelegateImpl newInstance(
      Context context,
      UniKeyProtocolCallbackManager callbackManager,
      AccountProvider accountProvider,
      LocalBroadcastManager localBroadcastManager,
      TimeSyncService timeSyncService,
      LockHistoryService lockHistoryService,
      UniKeyCertificateStore certificateStore,
      Database database,
      Lazy<LockManager> lockManagerLazy) {
    return new DataDelegateImpl(
        context,
        callbackManager,
        accountProvider,
        localBroadcastManager,
        timeSyncService,
        lockHistoryService,
        certificateStore,
        database,
        lockManagerLazy);
  }
}
