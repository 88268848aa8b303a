/*
 * Produces a Retrofit from the static CommonCompatibilityModule.provideCompatibilityRetrofit,
 * feeding it an OkHttpClient and a Moshi resolved from its two providers. No module instance is
 * held because the target method is static. A null result is turned into a NullPointerException.
 */
package com.nortafen.sdk.common.dagger;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class CommonCompatibilityModule_ProvideCompatibilityRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Moshi> moshiProvider;

  public CommonCompatibilityModule_ProvideCompatibilityRetrofitFactory(
      Provider<OkHttpClient> okHttpClientProvider, Provider<Moshi> moshiProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public Retrofit get() {
    // The client provider is asked before the Moshi provider, and both are asked again on every
    // call.
    return provideCompatibilityRetrofit(okHttpClientProvider.get(), moshiProvider.get());
  }

  public static CommonCompatibilityModule_ProvideCompatibilityRetrofitFactory create(
      Provider<OkHttpClient> okHttpClientProvider, Provider<Moshi> moshiProvider) {
    return new CommonCompatibilityModule_ProvideCompatibilityRetrofitFactory(okHttpClientProvider, moshiProvider);
  }

  public static Retrofit provideCompatibilityRetrofit(OkHttpClient okHttpClient,
      Moshi mobileDeviceCompatibilityMoshi) {
    // Throws NullPointerException with this message if the module method returns null.
    return Preconditions.checkNotNull(CommonCompatibilityModule.provideCompatibilityRetrofit(okHttpClient, mobileDeviceCompatibilityMoshi), "Cannot return null from a non-@Nullable @Provides method");
  }
}
