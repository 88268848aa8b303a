/*
 * Dagger factory that builds a LockHistoryCommand from two providers stored at construction. The
 * static create() is just the constructor, and each get() call constructs a new command.
 */
package com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory;

import com.nortafen.sdk.residential.persistence.LockManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LockHistoryCommand_Factory implements Factory<LockHistoryCommand> {
  private final Provider<LockManager> lockManagerProvider;

  private final Provider<LockHistoryService> lockHistoryServiceProvider;

  public LockHistoryCommand_Factory(
      Provider<LockManager> lockManagerProvider,
      Provider<LockHistoryService> lockHistoryServiceProvider) {
    this.lockManagerProvider = lockManagerProvider;
    this.lockHistoryServiceProvider = lockHistoryServiceProvider;
  }

  @Override
  public LockHistoryCommand get() {
    // Only the service is resolved here. The LockManager provider itself is handed to the command
    // unresolved, so the manager is obtained only when the command calls get() on it.
    return newInstance(lockManagerProvider, lockHistoryServiceProvider.get());
  }

  public static LockHistoryCommand_Factory create(
      Provider<LockManager> lockManagerProvider,
      Provider<LockHistoryService> lockHistoryServiceProvider) {
    return new LockHistoryCommand_Factory(lockManagerProvider, lockHistoryServiceProvider);
  }

  public static LockHistoryCommand newInstance(
      Provider<LockManager> lockManagerProvider, LockHistoryService lockHistoryService) {
    return new LockHistoryCommand(lockManagerProvider, lockHistoryService);
  }
}
