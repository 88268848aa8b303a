/*
 * Supplies an OkHttpClient through UnauthNetworkModule.provideAuthorizationEnabledOkHttpClient. It
 * mirrors the AuthNetworkModule factory of the same name but is tied to UnauthNetworkModule. The
 * constructor keeps both providers. get() resolves the base client and the interceptor and hands
 * them to the static helper, which rejects a null result.
 */
package com.nortafen.sdk.commercial.dagger.modules;

import com.nortafen.sdk.common.AuthorizationHeaderInjectorInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class UnauthNetworkModule_ProvideAuthorizationEnabledOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<AuthorizationHeaderInjectorInterceptor> unikeyInterceptorProvider;

  public UnauthNetworkModule_ProvideAuthorizationEnabledOkHttpClientFactory(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<AuthorizationHeaderInjectorInterceptor> unikeyInterceptorProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.unikeyInterceptorProvider = unikeyInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // The base client is resolved before the interceptor, and both are fetched again on every call
    // because nothing is cached here.
    return provideAuthorizationEnabledOkHttpClient(okHttpClientProvider.get(), unikeyInterceptorProvider.get());
  }

  public static UnauthNetworkModule_ProvideAuthorizationEnabledOkHttpClientFactory create(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<AuthorizationHeaderInjectorInterceptor> unikeyInterceptorProvider) {
    return new UnauthNetworkModule_ProvideAuthorizationEnabledOkHttpClientFactory(okHttpClientProvider, unikeyInterceptorProvider);
  }

  public static OkHttpClient provideAuthorizationEnabledOkHttpClient(OkHttpClient okHttpClient,
                                                                     AuthorizationHeaderInjectorInterceptor unikeyInterceptor) {
    // The helper is static so callers already holding both objects can build the client without
    // providers. A null result throws a NullPointerException with this message.
    return Preconditions.checkNotNull(UnauthNetworkModule.provideAuthorizationEnabledOkHttpClient(okHttpClient, unikeyInterceptor), "Cannot return null from a non-@Nullable @Provides method");
  }
}
