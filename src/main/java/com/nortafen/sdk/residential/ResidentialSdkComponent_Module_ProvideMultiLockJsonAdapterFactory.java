/*
 * Dagger factory for the JsonAdapter<MultiLockJson> binding that calls the static
 * ResidentialSdkComponent.Module method, so it needs only a Moshi provider and no companion
 * instance. Each get() reads Moshi from the provider and requests an adapter again, without
 * caching.
 */
package com.nortafen.sdk.residential;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.nortafen.sdk.residential.key.network.MultiLockJson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ResidentialSdkComponent_Module_ProvideMultiLockJsonAdapterFactory implements Factory<JsonAdapter<MultiLockJson>> {
  private final Provider<Moshi> moshiProvider;

  public ResidentialSdkComponent_Module_ProvideMultiLockJsonAdapterFactory(
      Provider<Moshi> moshiProvider) {
    this.moshiProvider = moshiProvider;
  }

  @Override
  public JsonAdapter<MultiLockJson> get() {
    return provideMultiLockJsonAdapter(moshiProvider.get());
  }

  public static ResidentialSdkComponent_Module_ProvideMultiLockJsonAdapterFactory create(
      Provider<Moshi> moshiProvider) {
    return new ResidentialSdkComponent_Module_ProvideMultiLockJsonAdapterFactory(moshiProvider);
  }

  public static JsonAdapter<MultiLockJson> provideMultiLockJsonAdapter(Moshi moshi) {
    // checkNotNull throws a NullPointerException with this message if the module method returns
    // null.
    return Preconditions.checkNotNull(ResidentialSdkComponent.Module.provideMultiLockJsonAdapter(moshi), "Cannot return null from a non-@Nullable @Provides method");
  }
}
