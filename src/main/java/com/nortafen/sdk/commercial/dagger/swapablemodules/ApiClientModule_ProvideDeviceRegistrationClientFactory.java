/*
 * Builds the DeviceRegistrationClient for Dagger. On every get() it fetches a Retrofit from its
 * provider and calls provideDeviceRegistrationClient on the stored ApiClientModule; create and the
 * constructor do the same wiring.
 */
package com.nortafen.sdk.commercial.dagger.swapablemodules;

import com.nortafen.sdk.commercial.network.wallet.DeviceRegistrationClient;
import retrofit2.Retrofit;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApiClientModule_ProvideDeviceRegistrationClientFactory implements Factory<DeviceRegistrationClient> {
  /**
   * The module object itself, whose instance method makes the client, so the ApiClientModule given
   * at creation controls the result.
   */
  private final ApiClientModule module;

  private final Provider<Retrofit> retrofitProvider;

  public ApiClientModule_ProvideDeviceRegistrationClientFactory(
      ApiClientModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public DeviceRegistrationClient get() {
    return provideDeviceRegistrationClient(module, retrofitProvider.get());
  }

  public static ApiClientModule_ProvideDeviceRegistrationClientFactory create(
      ApiClientModule module,
      Provider<Retrofit> retrofitProvider) {
    return new ApiClientModule_ProvideDeviceRegistrationClientFactory(module, retrofitProvider);
  }

  public static DeviceRegistrationClient provideDeviceRegistrationClient(ApiClientModule instance, Retrofit retrofit) {
    // Throws NullPointerException with this message when the module returns null.
    return Preconditions.checkNotNull(instance.provideDeviceRegistrationClient(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
