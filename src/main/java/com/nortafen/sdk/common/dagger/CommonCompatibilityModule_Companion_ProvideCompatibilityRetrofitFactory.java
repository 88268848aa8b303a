/*
 * Produces the compatibility Retrofit declared on CommonCompatibilityModule.Companion. It resolves
 * an OkHttpClient and a Moshi from its providers on every get(), then passes both to the
 * companion's provideCompatibilityRetrofit. A null result raises NullPointerException rather than
 * reaching the graph.
 */
package com.nortafen.sdk.common.dagger;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class CommonCompatibilityModule_Companion_ProvideCompatibilityRetrofitFactory implements Factory<Retrofit> {
  /**
   * Receiver for the companion's instance method; it is supplied by the caller of create() and
   * never changes.
   */
  private final CommonCompatibilityModule.Companion module;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Moshi> moshiProvider;

  public CommonCompatibilityModule_Companion_ProvideCompatibilityRetrofitFactory(
      CommonCompatibilityModule.Companion module, Provider<OkHttpClient> okHttpClientProvider,
      Provider<Moshi> moshiProvider) {
    this.module = module;
    this.okHttpClientProvider = okHttpClientProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public Retrofit get() {
    // The client is resolved before Moshi, matching the argument order of the companion method.
    return provideCompatibilityRetrofit(module, okHttpClientProvider.get(), moshiProvider.get());
  }

  public static CommonCompatibilityModule_Companion_ProvideCompatibilityRetrofitFactory create(
      CommonCompatibilityModule.Companion module, Provider<OkHttpClient> okHttpClientProvider,
      Provider<Moshi> moshiProvider) {
    return new CommonCompatibilityModule_Companion_ProvideCompatibilityRetrofitFactory(module, okHttpClientProvider, moshiProvider);
  }

  /**
   * The Moshi argument is named for device-compatibility JSON. Whatever Moshi the provider
   * supplies is used as is, with no check of its adapters.
   */
  public static Retrofit provideCompatibilityRetrofit(CommonCompatibilityModule.Companion instance,
      OkHttpClient okHttpClient, Moshi mobileDeviceCompatibilityMoshi) {
    return Preconditions.checkNotNull(instance.provideCompatibilityRetrofit(okHttpClient, mobileDeviceCompatibilityMoshi), "Cannot return null from a non-@Nullable @Provides method");
  }
}
