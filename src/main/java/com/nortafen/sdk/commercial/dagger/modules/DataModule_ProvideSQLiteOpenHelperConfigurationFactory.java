/*
 * Dagger factory for the SQLite open-helper configuration. get resolves the Context and the
 * SmartReaderSqliteOpenHelperCallback from their providers and passes both to
 * DataModule.provideSQLiteOpenHelperConfiguration, which sets the database name and callback. The
 * result is null-checked, so a null configuration fails here with a NullPointerException. This
 * class keeps no instance, so every get builds a new configuration.
 */
package com.nortafen.sdk.commercial.dagger.modules;

import android.content.Context;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import com.nortafen.sdk.commercial.persistence.SmartReaderSqliteOpenHelperCallback;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DataModule_ProvideSQLiteOpenHelperConfigurationFactory implements Factory<SupportSQLiteOpenHelper.Configuration> {
  private final Provider<Context> contextProvider;

  private final Provider<SmartReaderSqliteOpenHelperCallback> callbackProvider;

  public DataModule_ProvideSQLiteOpenHelperConfigurationFactory(
      Provider<Context> contextProvider,
      Provider<SmartReaderSqliteOpenHelperCallback> callbackProvider) {
    this.contextProvider = contextProvider;
    this.callbackProvider = callbackProvider;
  }

  @Override
  public SupportSQLiteOpenHelper.Configuration get() {
    // The Context is resolved before the callback.
    return provideSQLiteOpenHelperConfiguration(contextProvider.get(), callbackProvider.get());
  }

  public static DataModule_ProvideSQLiteOpenHelperConfigurationFactory create(
      Provider<Context> contextProvider,
      Provider<SmartReaderSqliteOpenHelperCallback> callbackProvider) {
    return new DataModule_ProvideSQLiteOpenHelperConfigurationFactory(contextProvider, callbackProvider);
  }

  public static SupportSQLiteOpenHelper.Configuration provideSQLiteOpenHelperConfiguration(Context context, SmartReaderSqliteOpenHelperCallback callback) {
    return Preconditions.checkNotNull(DataModule.provideSQLiteOpenHelperConfiguration(context, callback), "Cannot return null from a non-@Nullable @Provides method");
  }
}
