/*
 * Dagger factory that builds a BluetoothServiceClient from injected Context and configuration
 * providers.
 */
package com.nortafen.sdk.support.bluetooth.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BluetoothServiceClient_Factory implements Factory<BluetoothServiceClient> {
  private final Provider<Context> contextProvider;

  private final Provider<BluetoothServiceConfiguration> configurationProvider;

  public BluetoothServiceClient_Factory(Provider<Context> contextProvider,
      Provider<BluetoothServiceConfiguration> configurationProvider) {
    this.contextProvider = contextProvider;
    this.configurationProvider = configurationProvider;
  }

  @Override
  public BluetoothServiceClient get() {
    // Each call asks both providers again and builds a new client, which also resets the shared
    // static configuration.
    return newInstance(contextProvider.get(), configurationProvider.get());
  }

  public static BluetoothServiceClient_Factory create(Provider<Context> contextProvider,
      Provider<BluetoothServiceConfiguration> configurationProvider) {
    return new BluetoothServiceClient_Factory(contextProvider, configurationProvider);
  }

  /**
   * Static, so it can build a client without a factory instance.
   */
  public static BluetoothServiceClient newInstance(Context context,
      BluetoothServiceConfiguration configuration) {
    return new BluetoothServiceClient(context, configuration);
  }
}
