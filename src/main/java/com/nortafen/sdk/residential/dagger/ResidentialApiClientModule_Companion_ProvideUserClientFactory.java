/*
 * Creates a UserClient from application info, a base Retrofit, a nonce client and device
 * identifiers. Unlike the sibling client factories, it takes no session-authentication store or
 * authentication service. get() resolves the four providers in order and passes them through the
 * static provideUserClient helper to the module companion. That helper fails with an exception if
 * the companion returns null.
 */
package com.nortafen.sdk.residential.dagger;

import com.nortafen.sdk.ApplicationInfo;
import com.nortafen.sdk.common.DeviceIdentifiers;
import com.nortafen.sdk.residential.auth.network.UserClient;
import com.nortafen.sdk.residential.network.authorization.NonceClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ResidentialApiClientModule_Companion_ProvideUserClientFactory implements Factory<UserClient> {
  /**
   * Companion instance holding the provideUserClient method; set once in the constructor.
   */
  private final ResidentialApiClientModule.Companion module;

  private final Provider<ApplicationInfo> applicationInfoProvider;

  private final Provider<Retrofit> baseRetrofitProvider;

  private final Provider<NonceClient> nonceClientProvider;

  private final Provider<DeviceIdentifiers> deviceIdentifiersProvider;

  public ResidentialApiClientModule_Companion_ProvideUserClientFactory(
      ResidentialApiClientModule.Companion module, Provider<ApplicationInfo> applicationInfoProvider,
      Provider<Retrofit> baseRetrofitProvider, Provider<NonceClient> nonceClientProvider,
      Provider<DeviceIdentifiers> deviceIdentifiersProvider) {
    this.module = module;
    this.applicationInfoProvider = applicationInfoProvider;
    this.baseRetrofitProvider = baseRetrofitProvider;
    this.nonceClientProvider = nonceClientProvider;
    this.deviceIdentifiersProvider = deviceIdentifiersProvider;
  }

  @Override
  public UserClient get() {
    // Every call re-queries all four providers in field order and caches nothing, so instance
    // reuse depends on provider or module scoping.
    return provideUserClient(module, applicationInfoProvider.get(), baseRetrofitProvider.get(), nonceClientProvider.get(), deviceIdentifiersProvider.get());
  }

  public static ResidentialApiClientModule_Companion_ProvideUserClientFactory create(
      ResidentialApiClientModule.Companion module, Provider<ApplicationInfo> applicationInfoProvider,
      Provider<Retrofit> baseRetrofitProvider, Provider<NonceClient> nonceClientProvider,
      Provider<DeviceIdentifiers> deviceIdentifiersProvider) {
    // Only stores the providers; none are called until get().
    return new ResidentialApiClientModule_Companion_ProvideUserClientFactory(module, applicationInfoProvider, baseRetrofitProvider, nonceClientProvider, deviceIdentifiersProvider);
  }

  public static UserClient provideUserClient(ResidentialApiClientModule.Companion instance,
      ApplicationInfo applicationInfo, Retrofit baseRetrofit, NonceClient nonceClient,
      DeviceIdentifiers deviceIdentifiers) {
    // checkNotNull turns a null result into a NullPointerException with the message below; a
    // non-null client passes through unchanged.
    return Preconditions.checkNotNull(instance.provideUserClient(applicationInfo, baseRetrofit, nonceClient, deviceIdentifiers),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
