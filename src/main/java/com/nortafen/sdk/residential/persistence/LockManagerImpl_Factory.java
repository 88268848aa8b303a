/*
 * Provides LockManagerImpl objects backed by a Database: each get() call asks the database
 * provider for a value and builds a new manager with it through newInstance.
 */
package com.nortafen.sdk.residential.persistence;

import com.nortafen.sdk.common.persistence.Database;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LockManagerImpl_Factory implements Factory<LockManagerImpl> {
  private final Provider<Database> databaseProvider;

  public LockManagerImpl_Factory(Provider<Database> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public LockManagerImpl get() {
    return newInstance(databaseProvider.get());
  }

  public static LockManagerImpl_Factory create(Provider<Database> databaseProvider) {
    return new LockManagerImpl_Factory(databaseProvider);
  }

  /**
   * Lets callers that already hold a Database skip the provider entirely.
   */
  public static LockManagerImpl newInstance(Database database) {
    return new LockManagerImpl(database);
  }
}
