/*
 * Supplies NetworkWorkerFactory objects to a Dagger graph. The four Provider fields are stored
 * when the factory is constructed. Each get() call takes one value from every provider and passes
 * them to newInstance, so every call builds a new NetworkWorkerFactory, while the dependencies are
 * shared only if their providers return shared objects.
 */
package com.nortafen.sdk.residential.network.scheduling;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortafen.sdk.residential.legacy.AccountManager;
import com.nortafen.sdk.residential.network.client.locks.LocksClient;
import com.nortafen.sdk.residential.persistence.LockManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkWorkerFactory_Factory implements Factory<NetworkWorkerFactory> {
  private final Provider<LocksClient> locksClientProvider;

  private final Provider<LocalBroadcastManager> localBroadcastManagerProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<LockManager> lockManagerProvider;

  /**
   * Only stores the providers and does not call them, so no dependency is resolved until get()
   * runs.
   */
  public NetworkWorkerFactory_Factory(Provider<LocksClient> locksClientProvider,
      Provider<LocalBroadcastManager> localBroadcastManagerProvider,
      Provider<AccountManager> accountManagerProvider, Provider<LockManager> lockManagerProvider) {
    this.locksClientProvider = locksClientProvider;
    this.localBroadcastManagerProvider = localBroadcastManagerProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.lockManagerProvider = lockManagerProvider;
  }

  @Override
  public NetworkWorkerFactory get() {
    // The providers are called in constructor-argument order; if one of them throws, the exception
    // leaves get() before any NetworkWorkerFactory is built.
    return newInstance(locksClientProvider.get(), localBroadcastManagerProvider.get(),
        accountManagerProvider.get(), lockManagerProvider.get());
  }

  /**
   * Static equivalent of the constructor, so callers can obtain the factory through a method
   * rather than through new.
   */
  public static NetworkWorkerFactory_Factory create(
      Provider<LocksClient> locksClientProvider,
      Provider<LocalBroadcastManager> localBroadcastManagerProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<LockManager> lockManagerProvider) {
    return new NetworkWorkerFactory_Factory(locksClientProvider, localBroadcastManagerProvider,
        accountManagerProvider, lockManagerProvider);
  }

  /**
   * Builds the object directly from values the caller already holds, without going through any
   * provider.
   */
  public static NetworkWorkerFactory newInstance(LocksClient locksClient,
      LocalBroadcastManager localBroadcastManager, AccountManager accountManager,
      LockManager lockManager) {
    return new NetworkWorkerFactory(locksClient, localBroadcastManager, accountManager, lockManager);
  }
}
