/*
 * Dagger factory that builds a new AdvertisingService from the Bluetooth service client each time
 * get is called. The client is fetched from its provider on every get, so whether the client is
 * shared depends on that provider's scope.
 */
package com.nortafen.sdk.commercial;

import com.nortafen.sdk.support.bluetooth.service.IBluetoothServiceClient;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class AdvertisingService_Factory implements Factory<AdvertisingService> {
  private final Provider<IBluetoothServiceClient> bluetoothServiceClientProvider;

  public AdvertisingService_Factory(
      Provider<IBluetoothServiceClient> bluetoothServiceClientProvider) {
    this.bluetoothServiceClientProvider = bluetoothServiceClientProvider;
  }

  @Override
  public AdvertisingService get() {
    return newInstance(bluetoothServiceClientProvider.get());
  }

  public static AdvertisingService_Factory create(
      Provider<IBluetoothServiceClient> bluetoothServiceClientProvider) {
    return new AdvertisingService_Factory(bluetoothServiceClientProvider);
  }

  /**
   * Lets a caller build the service straight from a client, with no provider involved.
   */
  public static AdvertisingService newInstance(IBluetoothServiceClient bluetoothServiceClient) {
    return new AdvertisingService(bluetoothServiceClient);
  }
}
