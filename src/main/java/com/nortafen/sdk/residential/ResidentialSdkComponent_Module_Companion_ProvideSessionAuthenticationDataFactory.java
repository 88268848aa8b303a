/*
 * Dagger factory that exposes the session-authentication store as a plain
 * DataStore<SessionAuthentication>, through the module companion's
 * provideSessionAuthenticationData. It holds the companion and a provider of the
 * ClearableDataStore. get() takes a store from that provider and passes it with the companion to
 * the static method. The static method can also be called directly when a store is already at
 * hand.
 */
package com.nortafen.sdk.residential;

import com.nortafen.sdk.common.sync.ClearableDataStore;
import com.nortafen.sdk.common.sync.DataStore;
import com.nortafen.sdk.residential.auth.SessionAuthentication;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ResidentialSdkComponent_Module_Companion_ProvideSessionAuthenticationDataFactory implements Factory<DataStore<SessionAuthentication>> {
  private final ResidentialSdkComponent.Module.Companion companion;

  private final Provider<ClearableDataStore<SessionAuthentication>> storeProvider;

  public ResidentialSdkComponent_Module_Companion_ProvideSessionAuthenticationDataFactory(
      ResidentialSdkComponent.Module.Companion companion,
      Provider<ClearableDataStore<SessionAuthentication>> storeProvider) {
    this.companion = companion;
    this.storeProvider = storeProvider;
  }

  @Override
  public DataStore<SessionAuthentication> get() {
    // The store comes from its provider on each call, so whether every result wraps the same store
    // depends on how that provider is scoped.
    return provideSessionAuthenticationData(companion, storeProvider.get());
  }

  public static ResidentialSdkComponent_Module_Companion_ProvideSessionAuthenticationDataFactory create(
      ResidentialSdkComponent.Module.Companion companion,
      Provider<ClearableDataStore<SessionAuthentication>> storeProvider) {
    return new ResidentialSdkComponent_Module_Companion_ProvideSessionAuthenticationDataFactory(companion, storeProvider);
  }

  public static DataStore<SessionAuthentication> provideSessionAuthenticationData(
      ResidentialSdkComponent.Module.Companion instance,
      ClearableDataStore<SessionAuthentication> store) {
    // checkNotNull throws a NullPointerException with this message if the companion returns null
    // for the given store.
    return Preconditions.checkNotNull(instance.provideSessionAuthenticationData(store), "Cannot return null from a non-@Nullable @Provides method");
  }
}
