/*
 * Dagger factory that exposes the session-authentication ClearableDataStore as a plain
 * DataStore<SessionAuthentication>, through the static ResidentialSdkComponent.Module method. It
 * holds only the store provider, and each get() passes a store from it straight to that method.
 */
package com.nortafen.sdk.residential;

import com.nortafen.sdk.common.sync.ClearableDataStore;
import com.nortafen.sdk.common.sync.DataStore;
import com.nortafen.sdk.residential.auth.SessionAuthentication;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ResidentialSdkComponent_Module_ProvideSessionAuthenticationDataFactory implements Factory<DataStore<SessionAuthentication>> {
  private final Provider<ClearableDataStore<SessionAuthentication>> storeProvider;

  public ResidentialSdkComponent_Module_ProvideSessionAuthenticationDataFactory(
      Provider<ClearableDataStore<SessionAuthentication>> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public DataStore<SessionAuthentication> get() {
    // The store comes from its provider on each call, so whether results share one store depends
    // on that provider's scoping.
    return provideSessionAuthenticationData(storeProvider.get());
  }

  public static ResidentialSdkComponent_Module_ProvideSessionAuthenticationDataFactory create(
      Provider<ClearableDataStore<SessionAuthentication>> storeProvider) {
    return new ResidentialSdkComponent_Module_ProvideSessionAuthenticationDataFactory(storeProvider);
  }

  public static DataStore<SessionAuthentication> provideSessionAuthenticationData(
      ClearableDataStore<SessionAuthentication> store) {
    // checkNotNull throws a NullPointerException with this message if the module method returns
    // null.
    return Preconditions.checkNotNull(ResidentialSdkComponent.Module.provideSessionAuthenticationData(store), "Cannot return null from a non-@Nullable @Provides method");
  }
}
