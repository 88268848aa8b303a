/*
 * Produces ServerInfoClient objects for Dagger's Factory interface by handing a Retrofit from the
 * stored provider to CommonApiClientModule.provideServerInfoClient.
 */
package com.nortafen.sdk.common.dagger.swapablemodules;

import com.nortafen.sdk.residential.network.authorization.ServerInfoClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class CommonApiClientModule_ProvideServerInfoClientFactory implements Factory<ServerInfoClient> {
  private final Provider<Retrofit> baseRetrofitProvider;

  public CommonApiClientModule_ProvideServerInfoClientFactory(
      Provider<Retrofit> baseRetrofitProvider) {
    this.baseRetrofitProvider = baseRetrofitProvider;
  }

  /**
   * Each call reads a fresh value from baseRetrofitProvider and builds the client from it.
   */
  @Override
  public ServerInfoClient get() {
    return provideServerInfoClient(baseRetrofitProvider.get());
  }

  public static CommonApiClientModule_ProvideServerInfoClientFactory create(
      Provider<Retrofit> baseRetrofitProvider) {
    return new CommonApiClientModule_ProvideServerInfoClientFactory(baseRetrofitProvider);
  }

  /**
   * A null from the module method is turned into a NullPointerException carrying the message text,
   * so the return value is never null.
   */
  public static ServerInfoClient provideServerInfoClient(Retrofit baseRetrofit) {
    return Preconditions.checkNotNull(CommonApiClientModule.provideServerInfoClient(baseRetrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
