/*
 * Dagger factory for the JsonAdapter<RpuCommand> binding declared on the module's companion
 * object. It holds that companion and a Moshi provider. get() fetches Moshi on each call and
 * delegates to the static provideRpuCommandJsonAdapter, which calls the companion method. Nothing
 * is cached here, so each get() asks the companion for an adapter again.
 */
package com.nortafen.sdk.residential;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.nortafen.sdk.residential.network.rpu.RpuCommand;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ResidentialSdkComponent_Module_Companion_ProvideRpuCommandJsonAdapterFactory implements Factory<JsonAdapter<RpuCommand>> {
  private final ResidentialSdkComponent.Module.Companion companion;

  private final Provider<Moshi> moshiProvider;

  public ResidentialSdkComponent_Module_Companion_ProvideRpuCommandJsonAdapterFactory(
      ResidentialSdkComponent.Module.Companion companion, Provider<Moshi> moshiProvider) {
    this.companion = companion;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public JsonAdapter<RpuCommand> get() {
    return provideRpuCommandJsonAdapter(companion, moshiProvider.get());
  }

  public static ResidentialSdkComponent_Module_Companion_ProvideRpuCommandJsonAdapterFactory create(
      ResidentialSdkComponent.Module.Companion companion, Provider<Moshi> moshiProvider) {
    return new ResidentialSdkComponent_Module_Companion_ProvideRpuCommandJsonAdapterFactory(companion, moshiProvider);
  }

  public static JsonAdapter<RpuCommand> provideRpuCommandJsonAdapter(
      ResidentialSdkComponent.Module.Companion instance, Moshi moshi) {
    // checkNotNull throws a NullPointerException carrying this message if the companion method
    // returns null, so callers never receive a null adapter.
    return Preconditions.checkNotNull(instance.provideRpuCommandJsonAdapter(moshi), "Cannot return null from a non-@Nullable @Provides method");
  }
}
