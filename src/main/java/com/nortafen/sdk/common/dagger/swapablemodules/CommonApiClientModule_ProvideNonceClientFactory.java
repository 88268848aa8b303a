/*
 * Produces NonceClient objects for Dagger's Factory interface by passing a Retrofit from the
 * stored provider to CommonApiClientModule.provideNonceClient.
 */
package com.nortafen.sdk.common.dagger.swapablemodules;

import com.nortafen.sdk.residential.network.authorization.NonceClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class CommonApiClientModule_ProvideNonceClientFactory implements Factory<NonceClient> {
  private final Provider<Retrofit> baseRetrofitProvider;

  public CommonApiClientModule_ProvideNonceClientFactory(
      Provider<Retrofit> baseRetrofitProvider) {
    this.baseRetrofitProvider = baseRetrofitProvider;
  }

  /**
   * The Retrofit is read from its provider on each call, not when the factory is built.
   */
  @Override
  public NonceClient get() {
    return provideNonceClient(baseRetrofitProvider.get());
  }

  public static CommonApiClientModule_ProvideNonceClientFactory create(
      Provider<Retrofit> baseRetrofitProvider) {
    return new CommonApiClientModule_ProvideNonceClientFactory(baseRetrofitProvider);
  }

  /**
   * Preconditions.checkNotNull throws NullPointerException with the given message if the module
   * method returns null, so callers never get null.
   */
  public static NonceClient provideNonceClient(Retrofit baseRetrofit) {
    return Preconditions.checkNotNull(CommonApiClientModule.provideNonceClient(baseRetrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
