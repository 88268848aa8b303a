/*
 * Builds DefaultSdkDataStore objects from an AccountStore provider and a UniKeyDatabase provider.
 * Both are resolved on each get() call and passed, in that order, to the constructor through
 * newInstance.
 */
package com.nortafen.sdk.residential.persistence;

import com.nortafen.sdk.commercial.persistence.AccountStore;
import com.nortafen.sdk.common.persistence.UniKeyDatabase;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DefaultSdkDataStore_Factory implements Factory<DefaultSdkDataStore> {
  private final Provider<AccountStore> accountStoreProvider;

  private final Provider<UniKeyDatabase> databaseProvider;

  public DefaultSdkDataStore_Factory(Provider<AccountStore> accountStoreProvider,
      Provider<UniKeyDatabase> databaseProvider) {
    this.accountStoreProvider = accountStoreProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public DefaultSdkDataStore get() {
    // Both providers are called every time, so each returned store is a new object even when the
    // account store or database behind it is shared.
    return newInstance(accountStoreProvider.get(), databaseProvider.get());
  }

  public static DefaultSdkDataStore_Factory create(Provider<AccountStore> accountStoreProvider,
      Provider<UniKeyDatabase> databaseProvider) {
    return new DefaultSdkDataStore_Factory(accountStoreProvider, databaseProvider);
  }

  public static DefaultSdkDataStore newInstance(AccountStore accountStore, UniKeyDatabase database) {
    return new DefaultSdkDataStore(accountStore, database);
  }
}
