/*
 * Dagger factory for the SQLite open-helper factory binding, which has no dependencies. create
 * always returns one shared instance held in a holder class. Each get still calls DataModule and
 * so returns a new FrameworkSQLiteOpenHelperFactory.
 */
package com.nortafen.sdk.commercial.dagger.modules;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DataModule_ProvidesSupportSQLiteOpenHelperFactoryFactory implements Factory<SupportSQLiteOpenHelper.Factory> {
  @Override
  public SupportSQLiteOpenHelper.Factory get() {
    return providesSupportSQLiteOpenHelperFactory();
  }

  public static DataModule_ProvidesSupportSQLiteOpenHelperFactoryFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SupportSQLiteOpenHelper.Factory providesSupportSQLiteOpenHelperFactory() {
    return Preconditions.checkNotNull(DataModule.providesSupportSQLiteOpenHelperFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * The holder class is initialized on the first call to create, which gives a thread-safe single
   * instance without locking.
   */
  private static final class InstanceHolder {
    private static final DataModule_ProvidesSupportSQLiteOpenHelperFactoryFactory INSTANCE = new DataModule_ProvidesSupportSQLiteOpenHelperFactoryFactory();
  }
}
