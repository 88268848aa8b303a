/*
 * Dagger factory for the base OkHttpClient: get() pulls the logging interceptor from its provider
 * and passes it to CommonNetworkModule.provideBaseOkHttpClient. The static method wraps that call
 * in Preconditions.checkNotNull, so a null from the module fails at once as a NullPointerException
 * with the given message instead of spreading.
 */
package com.nortafen.sdk.common.dagger;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CommonNetworkModule_ProvideBaseOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider;

  public CommonNetworkModule_ProvideBaseOkHttpClientFactory(
      Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider) {
    this.httpLoggingInterceptorProvider = httpLoggingInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // Each call asks the provider and the module again; nothing is cached in this factory.
    return provideBaseOkHttpClient(httpLoggingInterceptorProvider.get());
  }

  public static CommonNetworkModule_ProvideBaseOkHttpClientFactory create(
      Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider) {
    return new CommonNetworkModule_ProvideBaseOkHttpClientFactory(httpLoggingInterceptorProvider);
  }

  public static OkHttpClient provideBaseOkHttpClient(HttpLoggingInterceptor httpLoggingInterceptor) {
    return Preconditions.checkNotNull(CommonNetworkModule.provideBaseOkHttpClient(httpLoggingInterceptor), "Cannot return null from a non-@Nullable @Provides method");
  }
}
