/*
 * Supplies a DeviceNotificationsClient to the dependency graph. Each get() takes a fresh Retrofit
 * from the held provider and passes it, with the stored module, to the static provide method,
 * which delegates to the module and checks the result.
 */
package com.nortafen.sdk.commercial.dagger.swapablemodules;

import com.nortafen.sdk.commercial.network.wallet.DeviceNotificationsClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiClientModule_ProvideDeviceNotificationsClientFactory implements Factory<DeviceNotificationsClient> {
  private final ApiClientModule module;

  private final Provider<Retrofit> retrofitProvider;

  public ApiClientModule_ProvideDeviceNotificationsClientFactory(ApiClientModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public DeviceNotificationsClient get() {
    return provideDeviceNotificationsClient(module, retrofitProvider.get());
  }

  public static ApiClientModule_ProvideDeviceNotificationsClientFactory create(ApiClientModule module,
      Provider<Retrofit> retrofitProvider) {
    return new ApiClientModule_ProvideDeviceNotificationsClientFactory(module, retrofitProvider);
  }

  public static DeviceNotificationsClient provideDeviceNotificationsClient(ApiClientModule instance,
      Retrofit retrofit) {
    // checkNotNull throws a NullPointerException with this message when the module returns null,
    // so callers of get() never receive a null client.
    return Preconditions.checkNotNull(instance.provideDeviceNotificationsClient(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
