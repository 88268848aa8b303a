/*
 * A Dagger factory that builds a new DatabaseReaderWriteOnlyDataStore on each get(), from the
 * SQLite database supplied by its single provider.
 */
package com.nortafen.sdk.commercial.data.reader;

import androidx.sqlite.db.SupportSQLiteDatabase;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class DatabaseReaderWriteOnlyDataStore_Factory implements Factory<DatabaseReaderWriteOnlyDataStore> {
  private final Provider<SupportSQLiteDatabase> sqliteDatabaseProvider;

  public DatabaseReaderWriteOnlyDataStore_Factory(
      Provider<SupportSQLiteDatabase> sqliteDatabaseProvider) {
    this.sqliteDatabaseProvider = sqliteDatabaseProvider;
  }

  @Override
  public DatabaseReaderWriteOnlyDataStore get() {
    // SyncedDataModule binds this class as the ReaderDataStore named "database", so this factory
    // runs when that name is requested.
    return newInstance(sqliteDatabaseProvider.get());
  }

  public static DatabaseReaderWriteOnlyDataStore_Factory create(
      Provider<SupportSQLiteDatabase> sqliteDatabaseProvider) {
    return new DatabaseReaderWriteOnlyDataStore_Factory(sqliteDatabaseProvider);
  }

  public static DatabaseReaderWriteOnlyDataStore newInstance(SupportSQLiteDatabase sqliteDatabase) {
    return new DatabaseReaderWriteOnlyDataStore(sqliteDatabase);
  }
}
