/*
 * Supplies an AdminClient for Dagger through the module method named provideOrganizationClient.
 * Each get() takes a Retrofit from the provider and passes it, with the stored ApiClientModule, to
 * the static provide method below.
 */
package com.nortafen.sdk.commercial.dagger.swapablemodules;

import com.nortafen.sdk.commercial.network.admin.AdminClient;
import retrofit2.Retrofit;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApiClientModule_ProvideOrganizationClientFactory implements Factory<AdminClient> {
  /**
   * The ApiClientModule whose instance method builds the AdminClient.
   */
  private final ApiClientModule module;

  private final Provider<Retrofit> retrofitProvider;

  public ApiClientModule_ProvideOrganizationClientFactory(
      ApiClientModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AdminClient get() {
    return provideOrganizationClient(module, retrofitProvider.get());
  }

  public static ApiClientModule_ProvideOrganizationClientFactory create(
      ApiClientModule module,
      Provider<Retrofit> retrofitProvider) {
    return new ApiClientModule_ProvideOrganizationClientFactory(module, retrofitProvider);
  }

  public static AdminClient provideOrganizationClient(ApiClientModule instance, Retrofit retrofit) {
    // A null AdminClient from the module ends in a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideOrganizationClient(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
