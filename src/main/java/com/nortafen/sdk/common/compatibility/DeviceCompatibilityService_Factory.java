/*
 * Builds DeviceCompatibilityService instances for Dagger from three providers: a device info
 * service, a clearable store of device info results and a Bluetooth service client. The factory
 * holds only the providers. Each get() call pulls a value from every provider and passes them to
 * the constructor in that order. create() wraps the providers in a new factory, and newInstance()
 * builds the service from ready values without any provider.
 */
package com.nortafen.sdk.common.compatibility;

import com.nortafen.sdk.common.compatibility.network.DeviceInfoResult;
import com.nortafen.sdk.common.compatibility.network.DeviceInfoService;
import com.nortafen.sdk.common.sync.ClearableDataStore;
import com.nortafen.sdk.support.bluetooth.service.IBluetoothServiceClient;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 *  Dagger file for the DeviceCompatibilityService class
 */
public final class DeviceCompatibilityService_Factory implements Factory<DeviceCompatibilityService> {
  private final Provider<DeviceInfoService> deviceInfoServiceProvider;

  private final Provider<ClearableDataStore<DeviceInfoResult>> deviceInfoResultClearableDataStoreProvider;

  private final Provider<IBluetoothServiceClient> iBluetoothServiceClientProvider;

  public DeviceCompatibilityService_Factory(
      Provider<DeviceInfoService> deviceInfoServiceProvider,
      Provider<ClearableDataStore<DeviceInfoResult>> deviceInfoResultClearableDataStoreProvider,
      Provider<IBluetoothServiceClient> iBluetoothServiceClientProvider) {  
    this.deviceInfoServiceProvider = deviceInfoServiceProvider;
    this.deviceInfoResultClearableDataStoreProvider = deviceInfoResultClearableDataStoreProvider;
    this.iBluetoothServiceClientProvider = iBluetoothServiceClientProvider;
  }

  @Override
  public DeviceCompatibilityService get() {  
    // The providers are queried on every call, so whether returned services share dependencies is
    // decided by the providers, not here.
    return new DeviceCompatibilityService(deviceInfoServiceProvider.get(), deviceInfoResultClearableDataStoreProvider.get(), iBluetoothServiceClientProvider.get());
  }

  public static DeviceCompatibilityService_Factory create(
      Provider<DeviceInfoService> deviceInfoServiceProvider, 
      Provider<ClearableDataStore<DeviceInfoResult>> deviceInfoResultClearableDataStoreProvider, 
      Provider<IBluetoothServiceClient> iBluetoothServiceClientProvider) {  
    return new DeviceCompatibilityService_Factory(deviceInfoServiceProvider, deviceInfoResultClearableDataStoreProvider, iBluetoothServiceClientProvider);
  }

  /**
   * Skips the providers entirely; callers must supply all three dependencies themselves, in
   * constructor order.
   */
  public static DeviceCompatibilityService newInstance(
       DeviceInfoService deviceInfoService,  ClearableDataStore<DeviceInfoResult> deviceInfoResultClearableDataStore,  IBluetoothServiceClient iBluetoothServiceClient) {  
    return new DeviceCompatibilityService(deviceInfoService, deviceInfoResultClearableDataStore, iBluetoothServiceClient);
  }
}
