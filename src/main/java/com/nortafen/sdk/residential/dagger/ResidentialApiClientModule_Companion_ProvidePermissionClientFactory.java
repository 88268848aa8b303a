/*
 * Produces a PermissionClient by collecting a base Retrofit, a nonce client, a
 * session-authentication data store, an authentication service and device identifiers from their
 * providers. It forwards them to the module companion's providePermissionClient. The flow is
 * constructor or create to store the providers, then get() to resolve them, then the static helper
 * to call the module and check the result for null. A null from the module surfaces as an
 * exception at injection time rather than a null dependency.
 */
package com.nortafen.sdk.residential.dagger;

import com.nortafen.sdk.common.DeviceIdentifiers;
import com.nortafen.sdk.common.sync.DataStore;
import com.nortafen.sdk.residential.auth.AuthenticationService;
import com.nortafen.sdk.residential.auth.SessionAuthentication;
import com.nortafen.sdk.residential.key.network.PermissionClient;
import com.nortafen.sdk.residential.network.authorization.NonceClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ResidentialApiClientModule_Companion_ProvidePermissionClientFactory implements Factory<PermissionClient> {
  /**
   * Companion object on which providePermissionClient is invoked; held for the factory's whole
   * lifetime.
   */
  private final ResidentialApiClientModule.Companion module;

  private final Provider<Retrofit> baseRetrofitProvider;

  private final Provider<NonceClient> nonceClientProvider;

  /**
   * Supplies the session-authentication data store that is passed as the third argument to the
   * module method.
   */
  private final Provider<DataStore<SessionAuthentication>> sessionAuthenticationDatStoreProvider;

  private final Provider<AuthenticationService> authenticationServiceProvider;

  private final Provider<DeviceIdentifiers> deviceIdentifiersProvider;

  public ResidentialApiClientModule_Companion_ProvidePermissionClientFactory(
      ResidentialApiClientModule.Companion module, Provider<Retrofit> baseRetrofitProvider,
      Provider<NonceClient> nonceClientProvider,
      Provider<DataStore<SessionAuthentication>> sessionAuthenticationDatStoreProvider,
      Provider<AuthenticationService> authenticationServiceProvider,
      Provider<DeviceIdentifiers> deviceIdentifiersProvider) {
    this.module = module;
    this.baseRetrofitProvider = baseRetrofitProvider;
    this.nonceClientProvider = nonceClientProvider;
    this.sessionAuthenticationDatStoreProvider = sessionAuthenticationDatStoreProvider;
    this.authenticationServiceProvider = authenticationServiceProvider;
    this.deviceIdentifiersProvider = deviceIdentifiersProvider;
  }

  @Override
  public PermissionClient get() {
    // Providers are resolved left to right in one expression on every call; no instance is kept
    // between calls.
    return providePermissionClient(module, baseRetrofitProvider.get(), nonceClientProvider.get(), sessionAuthenticationDatStoreProvider.get(), authenticationServiceProvider.get(), deviceIdentifiersProvider.get());
  }

  public static ResidentialApiClientModule_Companion_ProvidePermissionClientFactory create(
      ResidentialApiClientModule.Companion module, Provider<Retrofit> baseRetrofitProvider,
      Provider<NonceClient> nonceClientProvider,
      Provider<DataStore<SessionAuthentication>> sessionAuthenticationDatStoreProvider,
      Provider<AuthenticationService> authenticationServiceProvider,
      Provider<DeviceIdentifiers> deviceIdentifiersProvider) {
    // Equivalent to the constructor; the argument order here must match the module method's
    // parameter order used in get().
    return new ResidentialApiClientModule_Companion_ProvidePermissionClientFactory(module, baseRetrofitProvider, nonceClientProvider, sessionAuthenticationDatStoreProvider, authenticationServiceProvider, deviceIdentifiersProvider);
  }

  public static PermissionClient providePermissionClient(
      ResidentialApiClientModule.Companion instance, Retrofit baseRetrofit,
      NonceClient nonceClient,
      DataStore<SessionAuthentication> sessionAuthenticationDatStore,
      AuthenticationService authenticationService, DeviceIdentifiers deviceIdentifiers) {
    // A null from the companion makes checkNotNull throw a NullPointerException carrying the
    // message below; otherwise the client is returned unchanged.
    return Preconditions.checkNotNull(instance.providePermissionClient(baseRetrofit, nonceClient, sessionAuthenticationDatStore, authenticationService, deviceIdentifiers),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
