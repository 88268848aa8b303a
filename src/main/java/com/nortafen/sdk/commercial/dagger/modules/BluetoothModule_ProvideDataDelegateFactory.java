/*
 * Dagger factory that supplies the DataDelegate binding from a DataDelegateUniKeyMobileDevice. get
 * resolves that object from its provider and passes it to BluetoothModule.provideDataDelegate,
 * whose result is null-checked. The factory holds only the provider, so that provider's scope
 * decides whether the same delegate is reused across calls.
 */
package com.nortafen.sdk.commercial.dagger.modules;

import com.nortafen.sdk.commercial.bluetooth.DataDelegateUniKeyMobileDevice;
import com.nortafen.sdk.support.protocol.delegate.DataDelegate;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BluetoothModule_ProvideDataDelegateFactory implements Factory<DataDelegate> {
  private final Provider<DataDelegateUniKeyMobileDevice> dataDelegateUniKeyMobileDeviceProvider;

  public BluetoothModule_ProvideDataDelegateFactory(
      Provider<DataDelegateUniKeyMobileDevice> dataDelegateUniKeyMobileDeviceProvider) {
    this.dataDelegateUniKeyMobileDeviceProvider = dataDelegateUniKeyMobileDeviceProvider;
  }

  @Override
  public DataDelegate get() {
    return provideDataDelegate(dataDelegateUniKeyMobileDeviceProvider.get());
  }

  public static BluetoothModule_ProvideDataDelegateFactory create(
      Provider<DataDelegateUniKeyMobileDevice> dataDelegateUniKeyMobileDeviceProvider) {
    return new BluetoothModule_ProvideDataDelegateFactory(dataDelegateUniKeyMobileDeviceProvider);
  }

  public static DataDelegate provideDataDelegate(DataDelegateUniKeyMobileDevice dataDelegateUniKeyMobileDevice) {
    // A null return from the module throws NullPointerException here, carrying this message.
    return Preconditions.checkNotNull(BluetoothModule.provideDataDelegate(dataDelegateUniKeyMobileDevice), "Cannot return null from a non-@Nullable @Provides method");
  }
}
