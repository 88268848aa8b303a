/*
 * Dagger factory for the ClearableDataStore<SessionAuthentication> binding, built by the static
 * ResidentialSdkComponent.Module method from an SdkDataStore. It keeps only an SdkDataStore
 * provider, and each get() passes that provider's value to the static method without caching.
 */
package com.nortafen.sdk.residential;

import com.nortafen.sdk.common.sync.ClearableDataStore;
import com.nortafen.sdk.residential.auth.SessionAuthentication;
import com.nortafen.sdk.residential.persistence.SdkDataStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ResidentialSdkComponent_Module_ProvideSessionAuthenticationDataStoreFactory implements Factory<ClearableDataStore<SessionAuthentication>> {
  private final Provider<SdkDataStore> sdkDataStoreProvider;

  public ResidentialSdkComponent_Module_ProvideSessionAuthenticationDataStoreFactory(
      Provider<SdkDataStore> sdkDataStoreProvider) {
    this.sdkDataStoreProvider = sdkDataStoreProvider;
  }

  @Override
  public ClearableDataStore<SessionAuthentication> get() {
    // The SdkDataStore is read from its provider on every call, so whether calls share one backing
    // store depends on that provider's scoping.
    return provideSessionAuthenticationDataStore(sdkDataStoreProvider.get());
  }

  public static ResidentialSdkComponent_Module_ProvideSessionAuthenticationDataStoreFactory create(
      Provider<SdkDataStore> sdkDataStoreProvider) {
    return new ResidentialSdkComponent_Module_ProvideSessionAuthenticationDataStoreFactory(sdkDataStoreProvider);
  }

  public static ClearableDataStore<SessionAuthentication> provideSessionAuthenticationDataStore(
      SdkDataStore sdkDataStore) {
    // checkNotNull throws a NullPointerException with this message if the module method returns
    // null.
    return Preconditions.checkNotNull(ResidentialSdkComponent.Module.provideSessionAuthenticationDataStore(sdkDataStore), "Cannot return null from a non-@Nullable @Provides method");
  }
}
