/*
 * Produces an OkHttpClient from the static provideBaseOkHttpClient on CommonCompatibilityModule.
 * It resolves the logging interceptor from its provider on each get() and passes it in. It differs
 * from the Companion variant only in calling a static method, so no module instance is stored.
 */
package com.nortafen.sdk.common.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public final class CommonCompatibilityModule_ProvideBaseOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider;

  public CommonCompatibilityModule_ProvideBaseOkHttpClientFactory(
      Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider) {
    this.httpLoggingInterceptorProvider = httpLoggingInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // The interceptor is obtained at each call, so each resulting client gets whatever interceptor
    // instance the provider yields then.
    return provideBaseOkHttpClient(httpLoggingInterceptorProvider.get());
  }

  public static CommonCompatibilityModule_ProvideBaseOkHttpClientFactory create(
      Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider) {
    return new CommonCompatibilityModule_ProvideBaseOkHttpClientFactory(httpLoggingInterceptorProvider);
  }

  public static OkHttpClient provideBaseOkHttpClient(HttpLoggingInterceptor httpLoggingInterceptor) {
    // A null client throws NullPointerException with this message.
    return Preconditions.checkNotNull(CommonCompatibilityModule.provideBaseOkHttpClient(httpLoggingInterceptor), "Cannot return null from a non-@Nullable @Provides method");
  }
}
