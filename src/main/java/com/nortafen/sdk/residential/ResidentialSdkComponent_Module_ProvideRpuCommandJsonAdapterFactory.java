/*
 * Dagger factory for the JsonAdapter<RpuCommand> binding that calls the static
 * ResidentialSdkComponent.Module method, so it needs only a Moshi provider and no companion
 * instance. Each get() reads Moshi from the provider and requests an adapter again, without
 * caching.
 */
package com.nortafen.sdk.residential;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.nortafen.sdk.residential.network.rpu.RpuCommand;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ResidentialSdkComponent_Module_ProvideRpuCommandJsonAdapterFactory implements Factory<JsonAdapter<RpuCommand>> {
  private final Provider<Moshi> moshiProvider;

  public ResidentialSdkComponent_Module_ProvideRpuCommandJsonAdapterFactory(
      Provider<Moshi> moshiProvider) {
    this.moshiProvider = moshiProvider;
  }

  @Override
  public JsonAdapter<RpuCommand> get() {
    return provideRpuCommandJsonAdapter(moshiProvider.get());
  }

  public static ResidentialSdkComponent_Module_ProvideRpuCommandJsonAdapterFactory create(
      Provider<Moshi> moshiProvider) {
    return new ResidentialSdkComponent_Module_ProvideRpuCommandJsonAdapterFactory(moshiProvider);
  }

  public static JsonAdapter<RpuCommand> provideRpuCommandJsonAdapter(Moshi moshi) {
    // checkNotNull throws a NullPointerException with this message if the module method returns
    // null.
    return Preconditions.checkNotNull(ResidentialSdkComponent.Module.provideRpuCommandJsonAdapter(moshi), "Cannot return null from a non-@Nullable @Provides method");
  }
}
