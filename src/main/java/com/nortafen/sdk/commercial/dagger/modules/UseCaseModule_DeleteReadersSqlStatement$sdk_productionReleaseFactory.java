/*
 * Supplies a SqlDelightStatement by calling
 * UseCaseModule.deleteReadersSqlStatement$sdk_productionRelease statically with a
 * SupportSQLiteDatabase from its provider. It needs no module instance, which is how it differs
 * from the Companion factory beside it.
 */
package com.nortafen.sdk.commercial.dagger.modules;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.squareup.sqldelight.SqlDelightStatement;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UseCaseModule_DeleteReadersSqlStatement$sdk_productionReleaseFactory implements Factory<SqlDelightStatement> {
  private final Provider<SupportSQLiteDatabase> sqLiteDatabaseProvider;

  public UseCaseModule_DeleteReadersSqlStatement$sdk_productionReleaseFactory(
      Provider<SupportSQLiteDatabase> sqLiteDatabaseProvider) {
    this.sqLiteDatabaseProvider = sqLiteDatabaseProvider;
  }

  @Override
  public SqlDelightStatement get() {
    // The database is fetched on each call and the module method runs each time, so any sharing of
    // the statement is left to the graph's scoping.
    return deleteReadersSqlStatement$sdk_productionRelease(sqLiteDatabaseProvider.get());
  }

  public static UseCaseModule_DeleteReadersSqlStatement$sdk_productionReleaseFactory create(
      Provider<SupportSQLiteDatabase> sqLiteDatabaseProvider) {
    return new UseCaseModule_DeleteReadersSqlStatement$sdk_productionReleaseFactory(sqLiteDatabaseProvider);
  }

  public static SqlDelightStatement deleteReadersSqlStatement$sdk_productionRelease(
      SupportSQLiteDatabase sqLiteDatabase) {
    // A null is turned into a NullPointerException with this message.
    return Preconditions.checkNotNull(UseCaseModule.deleteReadersSqlStatement$sdk_productionRelease(sqLiteDatabase), "Cannot return null from a non-@Nullable @Provides method");
  }
}
