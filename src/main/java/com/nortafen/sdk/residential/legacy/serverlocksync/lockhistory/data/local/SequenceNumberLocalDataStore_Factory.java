/*
 * Dagger factory that builds a SequenceNumberLocalDataStore around a Database taken from its
 * single provider.
 */
package com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.local;

import com.nortafen.sdk.common.persistence.Database;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SequenceNumberLocalDataStore_Factory
    implements Factory<SequenceNumberLocalDataStore> {
  private final Provider<Database> databaseProvider;

  public SequenceNumberLocalDataStore_Factory(Provider<Database> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public SequenceNumberLocalDataStore get() {
    // The database is fetched from the provider on each call, and a new store wraps it every time.
    return newInstance(databaseProvider.get());
  }

  public static SequenceNumberLocalDataStore_Factory create(
      Provider<Database> databaseProvider) {
    return new SequenceNumberLocalDataStore_Factory(databaseProvider);
  }

  public static SequenceNumberLocalDataStore newInstance(Database database) {
    return new SequenceNumberLocalDataStore(database);
  }
}
