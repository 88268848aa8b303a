/*
 * Creates UniKeyDatabase objects from a Database and a Context, both read from their providers
 * when get() runs rather than when the factory is built.
 */
package com.nortafen.sdk.common.persistence;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UniKeyDatabase_Factory implements Factory<UniKeyDatabase> {
  private final Provider<Database> databaseProvider;

  private final Provider<Context> contextProvider;

  public UniKeyDatabase_Factory(Provider<Database> databaseProvider,
      Provider<Context> contextProvider) {
    this.databaseProvider = databaseProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public UniKeyDatabase get() {
    return newInstance(databaseProvider.get(), contextProvider.get());
  }

  public static UniKeyDatabase_Factory create(Provider<Database> databaseProvider,
      Provider<Context> contextProvider) {
    return new UniKeyDatabase_Factory(databaseProvider, contextProvider);
  }

  /**
   * Passes the database first and the context second, matching the UniKeyDatabase constructor;
   * each call returns a new object.
   */
  public static UniKeyDatabase newInstance(Database database, Context context) {
    return new UniKeyDatabase(database, context);
  }
}
