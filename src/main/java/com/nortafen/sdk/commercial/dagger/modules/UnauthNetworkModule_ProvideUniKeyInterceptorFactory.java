/*
 * Creates an AuthorizationHeaderInjectorInterceptor through
 * UnauthNetworkModule.provideUniKeyInterceptor from an AuthHeaderProvider, a NonceClient and
 * DeviceIdentifiers. It differs from the AuthNetworkModule counterpart in taking the plain
 * AuthHeaderProvider type rather than SmartReaderAuthHeaderProvider. The providers are stored on
 * construction and read only when get() runs, so nothing is built while the graph is being
 * assembled.
 */
package com.nortafen.sdk.commercial.dagger.modules;

import com.nortafen.sdk.common.AuthorizationHeaderInjectorInterceptor;
import com.nortafen.sdk.common.DeviceIdentifiers;
import com.nortafen.sdk.residential.network.authorization.AuthHeaderProvider;
import com.nortafen.sdk.residential.network.authorization.NonceClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UnauthNetworkModule_ProvideUniKeyInterceptorFactory implements Factory<AuthorizationHeaderInjectorInterceptor> {
  /**
   * This is typed as AuthHeaderProvider, so it is satisfied by whatever the graph binds to that
   * type.
   */
  private final Provider<AuthHeaderProvider> authHeaderProvider;

  private final Provider<NonceClient> nonceClientProvider;

  private final Provider<DeviceIdentifiers> deviceIdentifiersProvider;

  public UnauthNetworkModule_ProvideUniKeyInterceptorFactory(
      Provider<AuthHeaderProvider> authHeaderProvider,
      Provider<NonceClient> nonceClientProvider,
      Provider<DeviceIdentifiers> deviceIdentifiersProvider) {
    this.authHeaderProvider = authHeaderProvider;
    this.nonceClientProvider = nonceClientProvider;
    this.deviceIdentifiersProvider = deviceIdentifiersProvider;
  }

  @Override
  public AuthorizationHeaderInjectorInterceptor get() {
    // All three providers are read on each call, in argument order. This class holds no built
    // interceptor between calls, so sharing depends on the module binding's scope.
    return provideUniKeyInterceptor(authHeaderProvider.get(), nonceClientProvider.get(), deviceIdentifiersProvider.get());
  }

  public static UnauthNetworkModule_ProvideUniKeyInterceptorFactory create(
      Provider<AuthHeaderProvider> authHeaderProvider,
      Provider<NonceClient> nonceClientProvider,
      Provider<DeviceIdentifiers> deviceIdentifiersProvider) {
    return new UnauthNetworkModule_ProvideUniKeyInterceptorFactory(authHeaderProvider, nonceClientProvider, deviceIdentifiersProvider);
  }

  public static AuthorizationHeaderInjectorInterceptor provideUniKeyInterceptor(
      AuthHeaderProvider authHeaderProvider, NonceClient nonceClient,
      DeviceIdentifiers deviceIdentifiers) {
    // A null from the module throws a NullPointerException with this message instead of reaching
    // the injector.
    return Preconditions.checkNotNull(UnauthNetworkModule.provideUniKeyInterceptor(authHeaderProvider, nonceClient, deviceIdentifiers), "Cannot return null from a non-@Nullable @Provides method");
  }
}
