/*
 * Builds the DeviceCredentialClient for Dagger. Each get() takes a Retrofit from its provider and
 * passes it to provideDeviceCredentialClient on the ApiClientModule object that this factory was
 * created with.
 */
package com.nortafen.sdk.commercial.dagger.swapablemodules;

import com.nortafen.sdk.commercial.network.wallet.DeviceCredentialClient;
import retrofit2.Retrofit;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApiClientModule_ProvideDeviceCredentialClientFactory implements Factory<DeviceCredentialClient> {
  /**
   * Held as an object, not a provider, because the provide method is an instance method; the
   * ApiClientModule passed in decides which client is built.
   */
  private final ApiClientModule module;

  private final Provider<Retrofit> retrofitProvider;

  public ApiClientModule_ProvideDeviceCredentialClientFactory(
      ApiClientModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public DeviceCredentialClient get() {
    return provideDeviceCredentialClient(module, retrofitProvider.get());
  }

  public static ApiClientModule_ProvideDeviceCredentialClientFactory create(
      ApiClientModule module,
      Provider<Retrofit> retrofitProvider) {
    return new ApiClientModule_ProvideDeviceCredentialClientFactory(module, retrofitProvider);
  }

  public static DeviceCredentialClient provideDeviceCredentialClient(ApiClientModule instance, Retrofit retrofit) {
    // A null client from the module becomes a NullPointerException carrying this message instead
    // of being injected.
    return Preconditions.checkNotNull(instance.provideDeviceCredentialClient(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
