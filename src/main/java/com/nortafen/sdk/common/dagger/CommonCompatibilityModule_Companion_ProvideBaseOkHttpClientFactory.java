/*
 * Produces the OkHttpClient declared in CommonCompatibilityModule.Companion. It forwards an
 * HttpLoggingInterceptor taken from its provider to the companion's provideBaseOkHttpClient and
 * refuses a null result. The module instance is held as a plain field because the provider method
 * is an instance method on the companion object.
 */
package com.nortafen.sdk.common.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public final class CommonCompatibilityModule_Companion_ProvideBaseOkHttpClientFactory implements Factory<OkHttpClient> {
  /**
   * The companion object instance, needed as the receiver for provideBaseOkHttpClient.
   */
  private final CommonCompatibilityModule.Companion module;

  private final Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider;

  public CommonCompatibilityModule_Companion_ProvideBaseOkHttpClientFactory(
      CommonCompatibilityModule.Companion module,
      Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider) {
    this.module = module;
    this.httpLoggingInterceptorProvider = httpLoggingInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // A new interceptor is requested from the provider on each call before delegation.
    return provideBaseOkHttpClient(module, httpLoggingInterceptorProvider.get());
  }

  public static CommonCompatibilityModule_Companion_ProvideBaseOkHttpClientFactory create(
      CommonCompatibilityModule.Companion module,
      Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider) {
    return new CommonCompatibilityModule_Companion_ProvideBaseOkHttpClientFactory(module, httpLoggingInterceptorProvider);
  }

  public static OkHttpClient provideBaseOkHttpClient(CommonCompatibilityModule.Companion instance,
      HttpLoggingInterceptor httpLoggingInterceptor) {
    // The companion method receives the interceptor directly; a null client throws
    // NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideBaseOkHttpClient(httpLoggingInterceptor), "Cannot return null from a non-@Nullable @Provides method");
  }
}
