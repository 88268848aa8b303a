/*
 * Supplies the SqlDelightStatement returned by deleteReadersSqlStatement$sdk_productionRelease on
 * a UseCaseModule.Companion instance, called with a database from its provider. Unlike the sibling
 * factory that calls a static method on UseCaseModule, this one needs the companion object handed
 * in. create() therefore takes the module together with the database provider.
 */
package com.nortafen.sdk.commercial.dagger.modules;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.squareup.sqldelight.SqlDelightStatement;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UseCaseModule_Companion_DeleteReadersSqlStatement$sdk_productionReleaseFactory implements Factory<SqlDelightStatement> {
  /**
   * The companion is the receiver for every call. It is fixed at construction, while the database
   * is looked up on each get().
   */
  private final UseCaseModule.Companion module;

  private final Provider<SupportSQLiteDatabase> sqLiteDatabaseProvider;

  public UseCaseModule_Companion_DeleteReadersSqlStatement$sdk_productionReleaseFactory(
      UseCaseModule.Companion module, Provider<SupportSQLiteDatabase> sqLiteDatabaseProvider) {
    this.module = module;
    this.sqLiteDatabaseProvider = sqLiteDatabaseProvider;
  }

  @Override
  public SqlDelightStatement get() {
    return deleteReadersSqlStatement$sdk_productionRelease(module, sqLiteDatabaseProvider.get());
  }

  public static UseCaseModule_Companion_DeleteReadersSqlStatement$sdk_productionReleaseFactory create(
      UseCaseModule.Companion module, Provider<SupportSQLiteDatabase> sqLiteDatabaseProvider) {
    return new UseCaseModule_Companion_DeleteReadersSqlStatement$sdk_productionReleaseFactory(module, sqLiteDatabaseProvider);
  }

  public static SqlDelightStatement deleteReadersSqlStatement$sdk_productionRelease(
      UseCaseModule.Companion instance, SupportSQLiteDatabase sqLiteDatabase) {
    // A null statement from the companion throws a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.deleteReadersSqlStatement$sdk_productionRelease(sqLiteDatabase), "Cannot return null from a non-@Nullable @Provides method");
  }
}
