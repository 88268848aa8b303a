/*
 * Dagger factory behind the commQualifier Retrofit binding. get pulls the base Retrofit and the
 * authorized OkHttp client from their providers and hands both to
 * AuthNetworkModule.provideAuthRetrofit. The static provideAuthRetrofit wraps that call in a null
 * check, so a null from the module fails at once with a NullPointerException instead of reaching
 * the caller.
 */
package com.nortafen.sdk.commercial.dagger.modules;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AuthNetworkModule_ProvideAuthRetrofitFactory implements Factory<Retrofit> {
  private final Provider<Retrofit> baseRetrofitProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  public AuthNetworkModule_ProvideAuthRetrofitFactory(
      Provider<Retrofit> baseRetrofitProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.baseRetrofitProvider = baseRetrofitProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public Retrofit get() {
    // Both providers are asked on every get, the base Retrofit first and then the client.
    return provideAuthRetrofit(baseRetrofitProvider.get(), okHttpClientProvider.get());
  }

  public static AuthNetworkModule_ProvideAuthRetrofitFactory create(
      Provider<Retrofit> baseRetrofitProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new AuthNetworkModule_ProvideAuthRetrofitFactory(baseRetrofitProvider, okHttpClientProvider);
  }

  public static Retrofit provideAuthRetrofit(Retrofit baseRetrofit, OkHttpClient okHttpClient) {
    return Preconditions.checkNotNull(AuthNetworkModule.provideAuthRetrofit(baseRetrofit, okHttpClient), "Cannot return null from a non-@Nullable @Provides method");
  }
}
