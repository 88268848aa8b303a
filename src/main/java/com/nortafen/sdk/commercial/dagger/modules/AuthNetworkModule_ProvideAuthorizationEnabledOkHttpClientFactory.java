/*
 * Supplies the OkHttpClient that carries the authorization interceptor. get() pulls a base
 * OkHttpClient and an AuthorizationHeaderInjectorInterceptor from their providers and passes both
 * to AuthNetworkModule.provideAuthorizationEnabledOkHttpClient through the static helper. create()
 * and the constructor only store the providers, so no dependency is resolved until get() runs.
 */
package com.nortafen.sdk.commercial.dagger.modules;

import com.nortafen.sdk.common.AuthorizationHeaderInjectorInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AuthNetworkModule_ProvideAuthorizationEnabledOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<AuthorizationHeaderInjectorInterceptor> unikeyInterceptorProvider;

  public AuthNetworkModule_ProvideAuthorizationEnabledOkHttpClientFactory(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<AuthorizationHeaderInjectorInterceptor> unikeyInterceptorProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.unikeyInterceptorProvider = unikeyInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // The base client is resolved before the interceptor, in argument order, and both are fetched
    // anew on every call because this factory caches nothing.
    return provideAuthorizationEnabledOkHttpClient(okHttpClientProvider.get(), unikeyInterceptorProvider.get());
  }

  public static AuthNetworkModule_ProvideAuthorizationEnabledOkHttpClientFactory create(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<AuthorizationHeaderInjectorInterceptor> unikeyInterceptorProvider) {
    return new AuthNetworkModule_ProvideAuthorizationEnabledOkHttpClientFactory(okHttpClientProvider, unikeyInterceptorProvider);
  }

  public static OkHttpClient provideAuthorizationEnabledOkHttpClient(OkHttpClient okHttpClient,
      AuthorizationHeaderInjectorInterceptor unikeyInterceptor) {
    // The helper is static so code already holding both objects can build the client without
    // providers. A null from the module method throws a NullPointerException with this message
    // rather than handing null to the injector.
    return Preconditions.checkNotNull(AuthNetworkModule.provideAuthorizationEnabledOkHttpClient(okHttpClient, unikeyInterceptor), "Cannot return null from a non-@Nullable @Provides method");
  }
}
