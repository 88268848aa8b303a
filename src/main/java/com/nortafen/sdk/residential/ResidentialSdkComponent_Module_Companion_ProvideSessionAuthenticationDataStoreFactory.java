/*
 * Dagger factory for the ClearableDataStore<SessionAuthentication> binding, built by the module
 * companion from an SdkDataStore. It keeps the companion and an SdkDataStore provider. Each get()
 * reads a fresh value from that provider and delegates to the static
 * provideSessionAuthenticationDataStore, so it does no caching of its own. Its output feeds the
 * factory that exposes the same store as a plain DataStore.
 */
package com.nortafen.sdk.residential;

import com.nortafen.sdk.common.sync.ClearableDataStore;
import com.nortafen.sdk.residential.auth.SessionAuthentication;
import com.nortafen.sdk.residential.persistence.SdkDataStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ResidentialSdkComponent_Module_Companion_ProvideSessionAuthenticationDataStoreFactory implements Factory<ClearableDataStore<SessionAuthentication>> {
  private final ResidentialSdkComponent.Module.Companion companion;

  private final Provider<SdkDataStore> sdkDataStoreProvider;

  public ResidentialSdkComponent_Module_Companion_ProvideSessionAuthenticationDataStoreFactory(
      ResidentialSdkComponent.Module.Companion companion,
      Provider<SdkDataStore> sdkDataStoreProvider) {
    this.companion = companion;
    this.sdkDataStoreProvider = sdkDataStoreProvider;
  }

  @Override
  public ClearableDataStore<SessionAuthentication> get() {
    // The SdkDataStore comes from its provider on each call, so whether calls share one backing
    // store depends on that provider's scoping.
    return provideSessionAuthenticationDataStore(companion, sdkDataStoreProvider.get());
  }

  public static ResidentialSdkComponent_Module_Companion_ProvideSessionAuthenticationDataStoreFactory create(
      ResidentialSdkComponent.Module.Companion companion,
      Provider<SdkDataStore> sdkDataStoreProvider) {
    return new ResidentialSdkComponent_Module_Companion_ProvideSessionAuthenticationDataStoreFactory(companion, sdkDataStoreProvider);
  }

  public static ClearableDataStore<SessionAuthentication> provideSessionAuthenticationDataStore(
      ResidentialSdkComponent.Module.Companion instance, SdkDataStore sdkDataStore) {
    // checkNotNull throws a NullPointerException with this message if the companion returns null
    // for the given SdkDataStore.
    return Preconditions.checkNotNull(instance.provideSessionAuthenticationDataStore(sdkDataStore), "Cannot return null from a non-@Nullable @Provides method");
  }
}
