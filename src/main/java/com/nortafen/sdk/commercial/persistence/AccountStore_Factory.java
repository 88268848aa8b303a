/*
 * Supplies AccountStore to Dagger: get resolves a Context and a SharedPreferences from the held
 * providers on each call and passes them to newInstance, so each call builds a new store.
 */
package com.nortafen.sdk.commercial.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class AccountStore_Factory implements Factory<AccountStore> {
  private final Provider<Context> contextProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public AccountStore_Factory(
      Provider<Context> contextProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.contextProvider = contextProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public AccountStore get() {
    // Both dependencies are fetched per call, so whether stores share preferences depends on those
    // providers' bindings.
    return newInstance(contextProvider.get(), sharedPreferencesProvider.get());
  }

  public static AccountStore_Factory create(
      Provider<Context> contextProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new AccountStore_Factory(contextProvider, sharedPreferencesProvider);
  }

  public static AccountStore newInstance(Context context, SharedPreferences sharedPreferences) {
    return new AccountStore(context, sharedPreferences);
  }
}
