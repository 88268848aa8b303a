/*
 * Dagger factory for the base Retrofit: get() pulls a Moshi instance and then the base URL string
 * from their providers and hands both to CommonNetworkModule.provideBaseRetrofit. A null from the
 * module fails fast through Preconditions.checkNotNull as a NullPointerException.
 */
package com.nortafen.sdk.common.dagger;

import com.squareup.moshi.Moshi;
import retrofit2.Retrofit;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CommonNetworkModule_ProvideBaseRetrofitFactory implements Factory<Retrofit> {
  private final Provider<Moshi> moshiProvider;

  private final Provider<String> baseUrlProvider;

  public CommonNetworkModule_ProvideBaseRetrofitFactory(
      Provider<Moshi> moshiProvider,
      Provider<String> baseUrlProvider) {
    this.moshiProvider = moshiProvider;
    this.baseUrlProvider = baseUrlProvider;
  }

  @Override
  public Retrofit get() {
    return provideBaseRetrofit(moshiProvider.get(), baseUrlProvider.get());
  }

  public static CommonNetworkModule_ProvideBaseRetrofitFactory create(
      Provider<Moshi> moshiProvider,
      Provider<String> baseUrlProvider) {
    return new CommonNetworkModule_ProvideBaseRetrofitFactory(moshiProvider, baseUrlProvider);
  }

  /**
   * Callable without a factory instance, with the same null check as get().
   */
  public static Retrofit provideBaseRetrofit(Moshi moshi, String baseUrl) {
    return Preconditions.checkNotNull(CommonNetworkModule.provideBaseRetrofit(moshi, baseUrl), "Cannot return null from a non-@Nullable @Provides method");
  }
}
