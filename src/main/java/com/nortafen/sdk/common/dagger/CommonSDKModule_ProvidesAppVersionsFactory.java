/*
 * Supplies AppVersionInfo by taking a Context from its provider and delegating to
 * CommonSDKModule.providesAppVersions. A null result is rejected with a NullPointerException.
 */
package com.nortafen.sdk.common.dagger;

import android.content.Context;

import com.nortafen.sdk.AppVersionInfo;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CommonSDKModule_ProvidesAppVersionsFactory implements Factory<AppVersionInfo> {
  private final Provider<Context> contextProvider;

  public CommonSDKModule_ProvidesAppVersionsFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppVersionInfo get() {
    // Every call queries the PackageManager afresh through the module method, so repeated gets
    // repeat the package lookup.
    return providesAppVersions(contextProvider.get());
  }

  public static CommonSDKModule_ProvidesAppVersionsFactory create(
      Provider<Context> contextProvider) {
    return new CommonSDKModule_ProvidesAppVersionsFactory(contextProvider);
  }

  public static AppVersionInfo providesAppVersions(Context context) {
    return Preconditions.checkNotNull(CommonSDKModule.providesAppVersions(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
