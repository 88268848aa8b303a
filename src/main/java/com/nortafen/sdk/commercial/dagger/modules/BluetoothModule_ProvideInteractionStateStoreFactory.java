/*
 * Dagger factory for the UniKeyMobileDevice binding, built by
 * BluetoothModule.provideInteractionStateStore. It starts from the same
 * DataDelegateUniKeyMobileDevice type that feeds the DataDelegate binding. get resolves that
 * dependency, calls the module and rejects a null result with a NullPointerException. Whether both
 * bindings share one underlying object depends on the provider's scope, which this factory does
 * not set.
 */
package com.nortafen.sdk.commercial.dagger.modules;

import com.nortafen.sdk.commercial.bluetooth.DataDelegateUniKeyMobileDevice;
import com.nortafen.sdk.commercial.model.UniKeyMobileDevice;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BluetoothModule_ProvideInteractionStateStoreFactory implements Factory<UniKeyMobileDevice> {
  private final Provider<DataDelegateUniKeyMobileDevice> dataDelegateUniKeyMobileDeviceProvider;

  public BluetoothModule_ProvideInteractionStateStoreFactory(
      Provider<DataDelegateUniKeyMobileDevice> dataDelegateUniKeyMobileDeviceProvider) {
    this.dataDelegateUniKeyMobileDeviceProvider = dataDelegateUniKeyMobileDeviceProvider;
  }

  @Override
  public UniKeyMobileDevice get() {
    // The dependency is resolved on every get, and nothing is cached here.
    return provideInteractionStateStore(dataDelegateUniKeyMobileDeviceProvider.get());
  }

  public static BluetoothModule_ProvideInteractionStateStoreFactory create(
      Provider<DataDelegateUniKeyMobileDevice> dataDelegateUniKeyMobileDeviceProvider) {
    return new BluetoothModule_ProvideInteractionStateStoreFactory(dataDelegateUniKeyMobileDeviceProvider);
  }

  public static UniKeyMobileDevice provideInteractionStateStore(DataDelegateUniKeyMobileDevice dataDelegateUniKeyMobileDevice) {
    return Preconditions.checkNotNull(BluetoothModule.provideInteractionStateStore(dataDelegateUniKeyMobileDevice), "Cannot return null from a non-@Nullable @Provides method");
  }
}
