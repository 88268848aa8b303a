/*
 * Builds AccountManager instances from a Context and a Database supplied through Provider objects.
 * get() asks both providers on every call and constructs a new AccountManager. create only stores
 * the providers, and newInstance builds one directly from ready values.
 */
package com.nortafen.sdk.residential.legacy;

import android.content.Context;

import com.nortafen.sdk.common.persistence.Database;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AccountManager_Factory implements Factory<AccountManager> {
  private final Provider<Context> contextProvider;

  private final Provider<Database> databaseProvider;

  public AccountManager_Factory(
      Provider<Context> contextProvider, Provider<Database> databaseProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public AccountManager get() {
    return newInstance(contextProvider.get(), databaseProvider.get());
  }

  public static AccountManager_Factory create(
      Provider<Context> contextProvider, Provider<Database> databaseProvider) {
    return new AccountManager_Factory(contextProvider, databaseProvider);
  }

  public static AccountManager newInstance(Context context, Database database) {
    return new AccountManager(context, database);
  }
}
