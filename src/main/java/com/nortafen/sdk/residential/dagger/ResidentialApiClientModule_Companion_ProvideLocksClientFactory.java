/*
 * Builds a LocksClient for the Dagger graph from a base Retrofit, a nonce client, a
 * session-authentication data store, an authentication service and device identifiers. Each get()
 * resolves all five providers in declaration order and sends the values through the static
 * provideLocksClient helper to the module companion's method of the same name. The helper rejects
 * a null result with an exception, so the graph never hands out a null LocksClient from this path.
 */
package com.nortafen.sdk.residential.dagger;

import com.nortafen.sdk.common.DeviceIdentifiers;
import com.nortafen.sdk.common.sync.DataStore;
import com.nortafen.sdk.residential.auth.AuthenticationService;
import com.nortafen.sdk.residential.auth.SessionAuthentication;
import com.nortafen.sdk.residential.network.authorization.NonceClient;
import com.nortafen.sdk.residential.network.client.locks.LocksClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ResidentialApiClientModule_Companion_ProvideLocksClientFactory implements Factory<LocksClient> {
  /**
   * Module companion that owns the real provideLocksClient logic; this factory only forwards to
   * it.
   */
  private final ResidentialApiClientModule.Companion module;

  private final Provider<Retrofit> baseRetrofitProvider;

  private final Provider<NonceClient> nonceClientProvider;

  private final Provider<DataStore<SessionAuthentication>> sessionAuthenticationDataStoreProvider;

  private final Provider<AuthenticationService> authenticationServiceProvider;

  private final Provider<DeviceIdentifiers> deviceIdentifiersProvider;

  public ResidentialApiClientModule_Companion_ProvideLocksClientFactory(
      ResidentialApiClientModule.Companion module, Provider<Retrofit> baseRetrofitProvider,
      Provider<NonceClient> nonceClientProvider,
      Provider<DataStore<SessionAuthentication>> sessionAuthenticationDataStoreProvider,
      Provider<AuthenticationService> authenticationServiceProvider,
      Provider<DeviceIdentifiers> deviceIdentifiersProvider) {
    this.module = module;
    this.baseRetrofitProvider = baseRetrofitProvider;
    this.nonceClientProvider = nonceClientProvider;
    this.sessionAuthenticationDataStoreProvider = sessionAuthenticationDataStoreProvider;
    this.authenticationServiceProvider = authenticationServiceProvider;
    this.deviceIdentifiersProvider = deviceIdentifiersProvider;
  }

  @Override
  public LocksClient get() {
    // Each call asks every provider for a value again and stores no result, so caching depends
    // entirely on how the providers or the module are scoped.
    return provideLocksClient(module, baseRetrofitProvider.get(), nonceClientProvider.get(), sessionAuthenticationDataStoreProvider.get(), authenticationServiceProvider.get(), deviceIdentifiersProvider.get());
  }

  public static ResidentialApiClientModule_Companion_ProvideLocksClientFactory create(
      ResidentialApiClientModule.Companion module, Provider<Retrofit> baseRetrofitProvider,
      Provider<NonceClient> nonceClientProvider,
      Provider<DataStore<SessionAuthentication>> sessionAuthenticationDataStoreProvider,
      Provider<AuthenticationService> authenticationServiceProvider,
      Provider<DeviceIdentifiers> deviceIdentifiersProvider) {
    // Stores the providers without calling them; the dependencies are first resolved when get()
    // runs.
    return new ResidentialApiClientModule_Companion_ProvideLocksClientFactory(module, baseRetrofitProvider, nonceClientProvider, sessionAuthenticationDataStoreProvider, authenticationServiceProvider, deviceIdentifiersProvider);
  }

  public static LocksClient provideLocksClient(ResidentialApiClientModule.Companion instance,
      Retrofit baseRetrofit, NonceClient nonceClient,
      DataStore<SessionAuthentication> sessionAuthenticationDataStore,
      AuthenticationService authenticationService, DeviceIdentifiers deviceIdentifiers) {
    // If the companion returns null, checkNotNull throws a NullPointerException with the message
    // below; a non-null client is returned as is.
    return Preconditions.checkNotNull(instance.provideLocksClient(baseRetrofit, nonceClient, sessionAuthenticationDataStore, authenticationService, deviceIdentifiers),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
