/*
 * Supplies Bluetooth instances to dependency injection, building each one from a Context taken
 * from its provider.
 */
package com.nortafen.sdk.commercial.model;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Bluetooth_Factory implements Factory<Bluetooth> {
  private final Provider<Context> contextProvider;

  public Bluetooth_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Bluetooth get() {
    // Nothing is cached, so each get call constructs a new Bluetooth with a freshly requested
    // Context.
    return newInstance(contextProvider.get());
  }

  public static Bluetooth_Factory create(Provider<Context> contextProvider) {
    return new Bluetooth_Factory(contextProvider);
  }

  public static Bluetooth newInstance(Context context) {
    return new Bluetooth(context);
  }
}
