/*
 * Builds a HardwareClient from five collaborators: a base Retrofit, a nonce client, a
 * session-authentication data store, an authentication service and device identifiers. Each get()
 * pulls one value from every provider and passes them, in that fixed order, to the static
 * provideHardwareClient. That helper calls the same-named method on the module companion. It then
 * checks the result for null, so a module method that returns null fails at injection time instead
 * of passing null on to callers.
 */
package com.nortafen.sdk.residential.dagger;

import com.nortafen.sdk.common.DeviceIdentifiers;
import com.nortafen.sdk.common.sync.DataStore;
import com.nortafen.sdk.residential.auth.AuthenticationService;
import com.nortafen.sdk.residential.auth.SessionAuthentication;
import com.nortafen.sdk.residential.hardware.network.HardwareClient;
import com.nortafen.sdk.residential.network.authorization.NonceClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ResidentialApiClientModule_Companion_ProvideHardwareClientFactory implements Factory<HardwareClient> {
  /**
   * Companion instance that every provideHardwareClient call is made on; it is set once in the
   * constructor and never replaced.
   */
  private final ResidentialApiClientModule.Companion module;

  private final Provider<Retrofit> baseRetrofitProvider;

  private final Provider<NonceClient> nonceClientProvider;

  private final Provider<DataStore<SessionAuthentication>> sessionAuthenticationDataStoreProvider;

  private final Provider<AuthenticationService> authenticationServiceProvider;

  private final Provider<DeviceIdentifiers> deviceIdentifiersProvider;

  public ResidentialApiClientModule_Companion_ProvideHardwareClientFactory(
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
  public HardwareClient get() {
    // Java evaluates arguments left to right, so the providers are queried in field order on every
    // call. Nothing is cached here, so repeated get() calls build a new client unless the module
    // or the providers reuse instances.
    return provideHardwareClient(module, baseRetrofitProvider.get(), nonceClientProvider.get(), sessionAuthenticationDataStoreProvider.get(), authenticationServiceProvider.get(), deviceIdentifiersProvider.get());
  }

  public static ResidentialApiClientModule_Companion_ProvideHardwareClientFactory create(
      ResidentialApiClientModule.Companion module, Provider<Retrofit> baseRetrofitProvider,
      Provider<NonceClient> nonceClientProvider,
      Provider<DataStore<SessionAuthentication>> sessionAuthenticationDataStoreProvider,
      Provider<AuthenticationService> authenticationServiceProvider,
      Provider<DeviceIdentifiers> deviceIdentifiersProvider) {
    // Same as calling the constructor: it only stores the providers and calls none of them, so no
    // dependency is resolved until get().
    return new ResidentialApiClientModule_Companion_ProvideHardwareClientFactory(module, baseRetrofitProvider, nonceClientProvider, sessionAuthenticationDataStoreProvider, authenticationServiceProvider, deviceIdentifiersProvider);
  }

  public static HardwareClient provideHardwareClient(ResidentialApiClientModule.Companion instance,
      Retrofit baseRetrofit, NonceClient nonceClient,
      DataStore<SessionAuthentication> sessionAuthenticationDataStore,
      AuthenticationService authenticationService, DeviceIdentifiers deviceIdentifiers) {
    // Preconditions.checkNotNull throws a NullPointerException with the message below when the
    // companion returns null; otherwise it returns the client unchanged.
    return Preconditions.checkNotNull(instance.provideHardwareClient(baseRetrofit, nonceClient, sessionAuthenticationDataStore, authenticationService, deviceIdentifiers),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
