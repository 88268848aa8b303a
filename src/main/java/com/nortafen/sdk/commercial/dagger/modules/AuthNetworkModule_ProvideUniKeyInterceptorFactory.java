/*
 * Assembles an AuthorizationHeaderInjectorInterceptor from three collaborators: a
 * SmartReaderAuthHeaderProvider, a NonceClient and DeviceIdentifiers. The three providers are
 * stored at construction and resolved only inside get(). get() passes their values to
 * AuthNetworkModule.provideUniKeyInterceptor through the static helper. The helper can also be
 * called directly with ready objects, which skips the providers.
 */
package com.nortafen.sdk.commercial.dagger.modules;

import com.nortafen.sdk.commercial.network.SmartReaderAuthHeaderProvider;
import com.nortafen.sdk.common.AuthorizationHeaderInjectorInterceptor;
import com.nortafen.sdk.common.DeviceIdentifiers;
import com.nortafen.sdk.residential.network.authorization.NonceClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AuthNetworkModule_ProvideUniKeyInterceptorFactory implements Factory<AuthorizationHeaderInjectorInterceptor> {
  /**
   * This is typed as SmartReaderAuthHeaderProvider, unlike the UnauthNetworkModule counterpart,
   * which takes the plain AuthHeaderProvider.
   */
  private final Provider<SmartReaderAuthHeaderProvider> authHeaderProvider;

  private final Provider<NonceClient> nonceClientProvider;

  private final Provider<DeviceIdentifiers> deviceIdentifiersProvider;

  public AuthNetworkModule_ProvideUniKeyInterceptorFactory(
      Provider<SmartReaderAuthHeaderProvider> authHeaderProvider,
      Provider<NonceClient> nonceClientProvider,
      Provider<DeviceIdentifiers> deviceIdentifiersProvider) {
    this.authHeaderProvider = authHeaderProvider;
    this.nonceClientProvider = nonceClientProvider;
    this.deviceIdentifiersProvider = deviceIdentifiersProvider;
  }

  @Override
  public AuthorizationHeaderInjectorInterceptor get() {
    // Every call resolves all three providers again and builds through the module. This class
    // keeps no interceptor between calls, so whether instances are shared depends on how the
    // module binding is scoped.
    return provideUniKeyInterceptor(authHeaderProvider.get(), nonceClientProvider.get(), deviceIdentifiersProvider.get());
  }

  public static AuthNetworkModule_ProvideUniKeyInterceptorFactory create(
      Provider<SmartReaderAuthHeaderProvider> authHeaderProvider,
      Provider<NonceClient> nonceClientProvider,
      Provider<DeviceIdentifiers> deviceIdentifiersProvider) {
    return new AuthNetworkModule_ProvideUniKeyInterceptorFactory(authHeaderProvider, nonceClientProvider, deviceIdentifiersProvider);
  }

  public static AuthorizationHeaderInjectorInterceptor provideUniKeyInterceptor(
      SmartReaderAuthHeaderProvider authHeaderProvider, NonceClient nonceClient,
      DeviceIdentifiers deviceIdentifiers) {
    // A null from the module method becomes a NullPointerException carrying this message.
    return Preconditions.checkNotNull(AuthNetworkModule.provideUniKeyInterceptor(authHeaderProvider, nonceClient, deviceIdentifiers), "Cannot return null from a non-@Nullable @Provides method");
  }
}
