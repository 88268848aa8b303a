/*
 * Supplies DeviceIdentifiers by pulling ApplicationInfo, AppVersionInfo and SdkDataStore from
 * their providers and passing them to CommonSDKModule.provideDeviceIdentifiers. The three
 * providers are fixed at construction. Each get() resolves them again, so caching depends entirely
 * on how those providers are scoped.
 */
package com.nortafen.sdk.common.dagger;

import com.nortafen.sdk.AppVersionInfo;
import com.nortafen.sdk.ApplicationInfo;
import com.nortafen.sdk.common.DeviceIdentifiers;
import com.nortafen.sdk.residential.persistence.SdkDataStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CommonSDKModule_ProvideDeviceIdentifiersFactory implements Factory<DeviceIdentifiers> {
  private final Provider<ApplicationInfo> applicationInfoProvider;

  private final Provider<AppVersionInfo> appVersionInfoProvider;

  private final Provider<SdkDataStore> sdkDataStoreProvider;

  public CommonSDKModule_ProvideDeviceIdentifiersFactory(
      Provider<ApplicationInfo> applicationInfoProvider,
      Provider<AppVersionInfo> appVersionInfoProvider,
      Provider<SdkDataStore> sdkDataStoreProvider) {
    this.applicationInfoProvider = applicationInfoProvider;
    this.appVersionInfoProvider = appVersionInfoProvider;
    this.sdkDataStoreProvider = sdkDataStoreProvider;
  }

  @Override
  public DeviceIdentifiers get() {
    // The providers are resolved in argument order, so the application info comes first, then the
    // version info, then the data store; each call builds a new DeviceIdentifiers.
    return provideDeviceIdentifiers(applicationInfoProvider.get(), appVersionInfoProvider.get(), sdkDataStoreProvider.get());
  }

  public static CommonSDKModule_ProvideDeviceIdentifiersFactory create(
      Provider<ApplicationInfo> applicationInfoProvider,
      Provider<AppVersionInfo> appVersionInfoProvider,
      Provider<SdkDataStore> sdkDataStoreProvider) {
    return new CommonSDKModule_ProvideDeviceIdentifiersFactory(applicationInfoProvider, appVersionInfoProvider, sdkDataStoreProvider);
  }

  public static DeviceIdentifiers provideDeviceIdentifiers(ApplicationInfo applInfo,
      AppVersionInfo versInfo, SdkDataStore sdkDataStore) {
    // A null result from the module method fails here with a NullPointerException carrying this
    // message, instead of passing null on to injection sites.
    return Preconditions.checkNotNull(CommonSDKModule.provideDeviceIdentifiers(applInfo, versInfo, sdkDataStore), "Cannot return null from a non-@Nullable @Provides method");
  }
}
