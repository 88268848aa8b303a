/*
 * Dagger factory for UnauthenticatedHeaderProvider. create wraps an ApplicationInfo provider, and
 * newInstance builds a provider from an ApplicationInfo the caller already has.
 */
package com.nortafen.sdk.residential.network.authorization;

import com.nortafen.sdk.ApplicationInfo;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UnauthenticatedHeaderProvider_Factory implements Factory<UnauthenticatedHeaderProvider> {
  private final Provider<ApplicationInfo> applicationInfoProvider;

  public UnauthenticatedHeaderProvider_Factory(Provider<ApplicationInfo> applicationInfoProvider) {
    this.applicationInfoProvider = applicationInfoProvider;
  }

  @Override
  public UnauthenticatedHeaderProvider get() {
    // Asks the provider for ApplicationInfo on every call, so each get returns a new, uncached
    // instance.
    return newInstance(applicationInfoProvider.get());
  }

  public static UnauthenticatedHeaderProvider_Factory create(
      Provider<ApplicationInfo> applicationInfoProvider) {
    return new UnauthenticatedHeaderProvider_Factory(applicationInfoProvider);
  }

  public static UnauthenticatedHeaderProvider newInstance(ApplicationInfo applicationInfo) {
    return new UnauthenticatedHeaderProvider(applicationInfo);
  }
}
