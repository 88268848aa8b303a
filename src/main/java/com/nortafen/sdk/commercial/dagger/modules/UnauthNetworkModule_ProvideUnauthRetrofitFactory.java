/*
 * Supplies the Retrofit for calls made without authentication, as a Dagger factory. Each get()
 * asks both providers again, for a base Retrofit and an OkHttpClient, and passes them to
 * UnauthNetworkModule.provideUnauthRetrofit; this factory keeps no Retrofit of its own.
 */
package com.nortafen.sdk.commercial.dagger.modules;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UnauthNetworkModule_ProvideUnauthRetrofitFactory implements Factory<Retrofit> {
  private final Provider<Retrofit> baseRetrofitProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  public UnauthNetworkModule_ProvideUnauthRetrofitFactory(
      Provider<Retrofit> baseRetrofitProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.baseRetrofitProvider = baseRetrofitProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public Retrofit get() {
    return provideUnauthRetrofit(baseRetrofitProvider.get(), okHttpClientProvider.get());
  }

  public static UnauthNetworkModule_ProvideUnauthRetrofitFactory create(
      Provider<Retrofit> baseRetrofitProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new UnauthNetworkModule_ProvideUnauthRetrofitFactory(baseRetrofitProvider, okHttpClientProvider);
  }

  public static Retrofit provideUnauthRetrofit(Retrofit baseRetrofit, OkHttpClient okHttpClient) {
    // If the module method returns null, checkNotNull throws a NullPointerException with this
    // message, so injection fails here and not at a later use.
    return Preconditions.checkNotNull(UnauthNetworkModule.provideUnauthRetrofit(baseRetrofit, okHttpClient), "Cannot return null from a non-@Nullable @Provides method");
  }
}
