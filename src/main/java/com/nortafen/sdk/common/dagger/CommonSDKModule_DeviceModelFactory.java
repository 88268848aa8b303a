/*
 * Supplies the DeviceModel binding by taking a Configuration from its provider and returning that
 * configuration's device model via CommonSDKModule. The static methods let callers build the
 * factory or run the provision directly, and both paths throw a NullPointerException if the device
 * model is null.
 */
package com.nortafen.sdk.common.dagger;

import com.nortafen.sdk.Configuration;
import com.nortafen.sdk.common.compatibility.model.DeviceModel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CommonSDKModule_DeviceModelFactory implements Factory<DeviceModel> {
  private final Provider<Configuration> configurationProvider;

  public CommonSDKModule_DeviceModelFactory(Provider<Configuration> configurationProvider) {
    this.configurationProvider = configurationProvider;
  }

  @Override
  public DeviceModel get() {
    // A Configuration is requested from the provider on every call, and nothing is cached here.
    return deviceModel(configurationProvider.get());
  }

  public static CommonSDKModule_DeviceModelFactory create(
      Provider<Configuration> configurationProvider) {
    return new CommonSDKModule_DeviceModelFactory(configurationProvider);
  }

  public static DeviceModel deviceModel(Configuration configuration) {
    return Preconditions.checkNotNull(CommonSDKModule.deviceModel(configuration), "Cannot return null from a non-@Nullable @Provides method");
  }
}
