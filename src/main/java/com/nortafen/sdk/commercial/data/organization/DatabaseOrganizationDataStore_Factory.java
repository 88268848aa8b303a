/*
 * A Dagger factory that builds a new DatabaseOrganizationDataStore on each get() from the database
 * its provider supplies; newInstance does the same construction for an existing database.
 */
package com.nortafen.sdk.commercial.data.organization;

import androidx.sqlite.db.SupportSQLiteDatabase;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class DatabaseOrganizationDataStore_Factory implements Factory<DatabaseOrganizationDataStore> {
  private final Provider<SupportSQLiteDatabase> sqliteDatabaseProvider;

  public DatabaseOrganizationDataStore_Factory(
      Provider<SupportSQLiteDatabase> sqliteDatabaseProvider) {
    this.sqliteDatabaseProvider = sqliteDatabaseProvider;
  }

  @Override
  public DatabaseOrganizationDataStore get() {
    // The provider is queried on every call, not stored as a value, so each store gets whatever
    // database is current.
    return newInstance(sqliteDatabaseProvider.get());
  }

  public static DatabaseOrganizationDataStore_Factory create(
      Provider<SupportSQLiteDatabase> sqliteDatabaseProvider) {
    return new DatabaseOrganizationDataStore_Factory(sqliteDatabaseProvider);
  }

  public static DatabaseOrganizationDataStore newInstance(SupportSQLiteDatabase sqliteDatabase) {
    return new DatabaseOrganizationDataStore(sqliteDatabase);
  }
}
