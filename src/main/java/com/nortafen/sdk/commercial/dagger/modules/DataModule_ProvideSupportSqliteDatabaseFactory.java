/*
 * Dagger factory that yields the writable database. get resolves the open-helper configuration and
 * factory from their providers and passes them to DataModule.provideSupportSqliteDatabase, which
 * creates an open helper and opens the database. That open happens inside get, so the first get
 * when no database file exists also runs the callback's onCreate. A null database is rejected by
 * the null check.
 */
package com.nortafen.sdk.commercial.dagger.modules;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DataModule_ProvideSupportSqliteDatabaseFactory implements Factory<SupportSQLiteDatabase> {
  private final Provider<SupportSQLiteOpenHelper.Configuration> configurationProvider;

  private final Provider<SupportSQLiteOpenHelper.Factory> factoryProvider;

  public DataModule_ProvideSupportSqliteDatabaseFactory(
      Provider<SupportSQLiteOpenHelper.Configuration> configurationProvider,
      Provider<SupportSQLiteOpenHelper.Factory> factoryProvider) {
    this.configurationProvider = configurationProvider;
    this.factoryProvider = factoryProvider;
  }

  @Override
  public SupportSQLiteDatabase get() {
    // Each get creates a new open helper from the factory. This class keeps no reference to the
    // helper or the database and never closes them.
    return provideSupportSqliteDatabase(configurationProvider.get(), factoryProvider.get());
  }

  public static DataModule_ProvideSupportSqliteDatabaseFactory create(
      Provider<SupportSQLiteOpenHelper.Configuration> configurationProvider,
      Provider<SupportSQLiteOpenHelper.Factory> factoryProvider) {
    return new DataModule_ProvideSupportSqliteDatabaseFactory(configurationProvider, factoryProvider);
  }

  public static SupportSQLiteDatabase provideSupportSqliteDatabase(SupportSQLiteOpenHelper.Configuration configuration, SupportSQLiteOpenHelper.Factory factory) {
    return Preconditions.checkNotNull(DataModule.provideSupportSqliteDatabase(configuration, factory), "Cannot return null from a non-@Nullable @Provides method");
  }
}
