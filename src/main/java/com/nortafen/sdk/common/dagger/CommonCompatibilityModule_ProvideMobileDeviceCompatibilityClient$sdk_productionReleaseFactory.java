/*
 * Produces the CompatibilityClient from the static method
 * provideMobileDeviceCompatibilityClient$sdk_productionRelease on CommonCompatibilityModule. Each
 * get() resolves a Retrofit from the provider, passes it in and rejects a null client. Because the
 * method is static, only the Retrofit provider is stored.
 */
package com.nortafen.sdk.common.dagger;

import com.nortafen.sdk.common.compatibility.network.CompatibilityClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class CommonCompatibilityModule_ProvideMobileDeviceCompatibilityClient$sdk_productionReleaseFactory implements Factory<CompatibilityClient> {
  private final Provider<Retrofit> unauthenticatedRetrofitProvider;

  public CommonCompatibilityModule_ProvideMobileDeviceCompatibilityClient$sdk_productionReleaseFactory(
      Provider<Retrofit> unauthenticatedRetrofitProvider) {
    this.unauthenticatedRetrofitProvider = unauthenticatedRetrofitProvider;
  }

  @Override
  public CompatibilityClient get() {
    // Resolves the Retrofit anew for each client request.
    return provideMobileDeviceCompatibilityClient$sdk_productionRelease(unauthenticatedRetrofitProvider.get());
  }

  public static CommonCompatibilityModule_ProvideMobileDeviceCompatibilityClient$sdk_productionReleaseFactory create(
      Provider<Retrofit> unauthenticatedRetrofitProvider) {
    return new CommonCompatibilityModule_ProvideMobileDeviceCompatibilityClient$sdk_productionReleaseFactory(unauthenticatedRetrofitProvider);
  }

  /**
   * The suffixed name must match the module method's name exactly. A null return throws
   * NullPointerException with this message.
   */
  public static CompatibilityClient provideMobileDeviceCompatibilityClient$sdk_productionRelease(
      Retrofit unauthenticatedRetrofit) {
    return Preconditions.checkNotNull(CommonCompatibilityModule.provideMobileDeviceCompatibilityClient$sdk_productionRelease(unauthenticatedRetrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
