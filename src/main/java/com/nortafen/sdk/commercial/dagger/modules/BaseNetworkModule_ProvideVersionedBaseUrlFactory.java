/*
 * Dagger factory for the versioned base URL string. get reads ApplicationInfo from its provider
 * and passes it to BaseNetworkModule.provideVersionedBaseUrl. A null URL becomes an immediate
 * NullPointerException in the null check, so consumers always get a non-null string.
 */
package com.nortafen.sdk.commercial.dagger.modules;

import com.nortafen.sdk.ApplicationInfo;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BaseNetworkModule_ProvideVersionedBaseUrlFactory implements Factory<String> {
  private final Provider<ApplicationInfo> applicationInfoProvider;

  public BaseNetworkModule_ProvideVersionedBaseUrlFactory(
      Provider<ApplicationInfo> applicationInfoProvider) {
    this.applicationInfoProvider = applicationInfoProvider;
  }

  @Override
  public String get() {
    return provideVersionedBaseUrl(applicationInfoProvider.get());
  }

  public static BaseNetworkModule_ProvideVersionedBaseUrlFactory create(
      Provider<ApplicationInfo> applicationInfoProvider) {
    return new BaseNetworkModule_ProvideVersionedBaseUrlFactory(applicationInfoProvider);
  }

  public static String provideVersionedBaseUrl(ApplicationInfo applicationInfo) {
    // The URL is recomputed on each get, since this class caches nothing.
    return Preconditions.checkNotNull(BaseNetworkModule.provideVersionedBaseUrl(applicationInfo), "Cannot return null from a non-@Nullable @Provides method");
  }
}
