/*
 * A Dagger factory that builds a new DatabaseCapabilityDataStore on each get(), using the database
 * taken from its one provider; create and newInstance offer the same construction without calling
 * new on the factory.
 */
package com.nortafen.sdk.commercial.data.devicecredential.capability;

import androidx.sqlite.db.SupportSQLiteDatabase;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class DatabaseCapabilityDataStore_Factory implements Factory<DatabaseCapabilityDataStore> {
  private final Provider<SupportSQLiteDatabase> sqliteDatabaseProvider;

  public DatabaseCapabilityDataStore_Factory(
      Provider<SupportSQLiteDatabase> sqliteDatabaseProvider) {
    this.sqliteDatabaseProvider = sqliteDatabaseProvider;
  }

  @Override
  public DatabaseCapabilityDataStore get() {
    // The database is fetched at each get(), so every store gets the provider's current instance.
    return newInstance(sqliteDatabaseProvider.get());
  }

  public static DatabaseCapabilityDataStore_Factory create(
      Provider<SupportSQLiteDatabase> sqliteDatabaseProvider) {
    return new DatabaseCapabilityDataStore_Factory(sqliteDatabaseProvider);
  }

  public static DatabaseCapabilityDataStore newInstance(SupportSQLiteDatabase sqliteDatabase) {
    return new DatabaseCapabilityDataStore(sqliteDatabase);
  }
}
