/*
 * Dagger factory for the RxBleClient binding. get() pulls the Context from its provider and
 * delegates to the module method without caching, so a caller that wants one instance wraps it, as
 * DaggerBluetoothComponent does with DoubleCheck.
 */
package com.nortafen.sdk.core;

import android.content.Context;

import com.polidea.rxandroidble2.RxBleClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RxBleClientFactory implements Factory<RxBleClient> {
  private final Provider<Context> contextProvider;

  public RxBleClientFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RxBleClient get() {
    return providesRxBleClient(contextProvider.get());
  }

  public static RxBleClientFactory create(Provider<Context> contextProvider) {
    return new RxBleClientFactory(contextProvider);
  }

  public static RxBleClient providesRxBleClient(Context context) {
    // Throws a NullPointerException with this message if the module method returns null.
    return Preconditions.checkNotNull(
        BluetoothComponent$Module.providesRxBleClient(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
