/*
 * Dagger factory for Moshi; with no inputs, create() returns one shared factory, while each get()
 * asks CommonNetworkModule.provideMoshi again and turns a null result into a NullPointerException.
 */
package com.nortafen.sdk.common.dagger;

import com.squareup.moshi.Moshi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CommonNetworkModule_ProvideMoshiFactory implements Factory<Moshi> {
  @Override
  public Moshi get() {
    return provideMoshi();
  }

  public static CommonNetworkModule_ProvideMoshiFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Moshi provideMoshi() {
    return Preconditions.checkNotNull(CommonNetworkModule.provideMoshi(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * INSTANCE is built lazily, on the first create() call.
   */
  private static final class InstanceHolder {
    private static final CommonNetworkModule_ProvideMoshiFactory INSTANCE = new CommonNetworkModule_ProvideMoshiFactory();
  }
}
