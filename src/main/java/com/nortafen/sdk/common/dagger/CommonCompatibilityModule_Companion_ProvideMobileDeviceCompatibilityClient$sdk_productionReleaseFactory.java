/*
 * Produces the CompatibilityClient by handing a Retrofit to the companion method
 * provideMobileDeviceCompatibilityClient$sdk_productionRelease on
 * CommonCompatibilityModule.Companion. Each get() resolves the Retrofit provider, calls the
 * companion with it and rejects a null client. The "$sdk_productionRelease" suffix is part of the
 * method's name and must match it exactly for the call to compile.
 */
package com.nortafen.sdk.common.dagger;

import com.nortafen.sdk.common.compatibility.network.CompatibilityClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class CommonCompatibilityModule_Companion_ProvideMobileDeviceCompatibilityClient$sdk_productionReleaseFactory implements Factory<CompatibilityClient> {
  private final CommonCompatibilityModule.Companion module;

  /**
   * Supplies the Retrofit from which the client is derived. It is passed through without any
   * inspection here.
   */
  private final Provider<Retrofit> unauthenticatedRetrofitProvider;

  public CommonCompatibilityModule_Companion_ProvideMobileDeviceCompatibilityClient$sdk_productionReleaseFactory(
      CommonCompatibilityModule.Companion module,
      Provider<Retrofit> unauthenticatedRetrofitProvider) {
    this.module = module;
    this.unauthenticatedRetrofitProvider = unauthenticatedRetrofitProvider;
  }

  @Override
  public CompatibilityClient get() {
    // A fresh Retrofit lookup happens per call; any sharing depends on the provider's scope.
    return provideMobileDeviceCompatibilityClient$sdk_productionRelease(module, unauthenticatedRetrofitProvider.get());
  }

  public static CommonCompatibilityModule_Companion_ProvideMobileDeviceCompatibilityClient$sdk_productionReleaseFactory create(
      CommonCompatibilityModule.Companion module,
      Provider<Retrofit> unauthenticatedRetrofitProvider) {
    return new CommonCompatibilityModule_Companion_ProvideMobileDeviceCompatibilityClient$sdk_productionReleaseFactory(module, unauthenticatedRetrofitProvider);
  }

  /**
   * Static entry point taking an already-resolved Retrofit. It throws NullPointerException if the
   * companion returns null.
   */
  public static CompatibilityClient provideMobileDeviceCompatibilityClient$sdk_productionRelease(
      CommonCompatibilityModule.Companion instance, Retrofit unauthenticatedRetrofit) {
    return Preconditions.checkNotNull(instance.provideMobileDeviceCompatibilityClient$sdk_productionRelease(unauthenticatedRetrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
