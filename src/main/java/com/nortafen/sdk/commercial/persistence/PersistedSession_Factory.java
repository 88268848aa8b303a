/*
 * Dagger factory for PersistedSession. It keeps one Provider per constructor argument, and on each
 * get it pulls a value from each provider and builds a session from them. The static newInstance
 * builds a session directly from four dependencies a caller already holds.
 */
package com.nortafen.sdk.commercial.persistence;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.nortafen.sdk.common.persistence.Database;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PersistedSession_Factory implements Factory<PersistedSession> {
  private final Provider<Context> contextProvider;

  private final Provider<SupportSQLiteDatabase> supportSQLiteDatabaseProvider;

  private final Provider<AccountStore> accountStoreProvider;

  private final Provider<Database> legacyDatabaseProvider;

  public PersistedSession_Factory(Provider<Context> contextProvider,
      Provider<SupportSQLiteDatabase> supportSQLiteDatabaseProvider,
      Provider<AccountStore> accountStoreProvider, Provider<Database> legacyDatabaseProvider) {
    this.contextProvider = contextProvider;
    this.supportSQLiteDatabaseProvider = supportSQLiteDatabaseProvider;
    this.accountStoreProvider = accountStoreProvider;
    this.legacyDatabaseProvider = legacyDatabaseProvider;
  }

  @Override
  public PersistedSession get() {
    // The providers are queried on every call, in constructor order, and a new PersistedSession is
    // returned each time. Whether the dependencies are shared between sessions depends on those
    // providers.
    return newInstance(contextProvider.get(), supportSQLiteDatabaseProvider.get(), accountStoreProvider.get(), legacyDatabaseProvider.get());
  }

  /**
   * Same as calling the constructor. The providers are only stored here, so nothing is resolved
   * until get runs.
   */
  public static PersistedSession_Factory create(Provider<Context> contextProvider,
      Provider<SupportSQLiteDatabase> supportSQLiteDatabaseProvider,
      Provider<AccountStore> accountStoreProvider, Provider<Database> legacyDatabaseProvider) {
    return new PersistedSession_Factory(contextProvider, supportSQLiteDatabaseProvider, accountStoreProvider, legacyDatabaseProvider);
  }

  /**
   * Builds a session without providers by calling PersistedSession's package-private constructor,
   * which is reachable from here because both classes share a package.
   */
  public static PersistedSession newInstance(Context context,
      SupportSQLiteDatabase supportSQLiteDatabase, AccountStore accountStore,
      Database legacyDatabase) {
    return new PersistedSession(context, supportSQLiteDatabase, accountStore, legacyDatabase);
  }
}
