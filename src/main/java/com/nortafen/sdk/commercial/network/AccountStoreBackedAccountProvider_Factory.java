/*
 * Builds AccountStoreBackedAccountProvider objects for Dagger: get asks the held provider for an
 * AccountStore and passes it to newInstance, which always constructs a new object.
 */
package com.nortafen.sdk.commercial.network;

import com.nortafen.sdk.commercial.persistence.AccountStore;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class AccountStoreBackedAccountProvider_Factory implements Factory<AccountStoreBackedAccountProvider> {
  private final Provider<AccountStore> accountStoreProvider;

  public AccountStoreBackedAccountProvider_Factory(
      Provider<AccountStore> accountStoreProvider) {
    this.accountStoreProvider = accountStoreProvider;
  }

  @Override
  public AccountStoreBackedAccountProvider get() {
    // The store is resolved on each call rather than once, so its own binding decides whether
    // calls share one store.
    return newInstance(accountStoreProvider.get());
  }

  public static AccountStoreBackedAccountProvider_Factory create(
      Provider<AccountStore> accountStoreProvider) {
    return new AccountStoreBackedAccountProvider_Factory(accountStoreProvider);
  }

  public static AccountStoreBackedAccountProvider newInstance(AccountStore accountStore) {
    return new AccountStoreBackedAccountProvider(accountStore);
  }
}
