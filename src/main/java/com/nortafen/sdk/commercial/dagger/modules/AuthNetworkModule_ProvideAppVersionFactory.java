/*
 * Supplies the application version string by passing a Context from its provider to
 * AuthNetworkModule.provideAppVersion, and turns a null result into an immediate failure instead
 * of a null binding.
 */
package com.nortafen.sdk.commercial.dagger.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AuthNetworkModule_ProvideAppVersionFactory implements Factory<String> {
  private final Provider<Context> contextProvider;

  public AuthNetworkModule_ProvideAppVersionFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public String get() {
    // This class keeps no result, so each get() pulls a Context again and calls the module again.
    return provideAppVersion(contextProvider.get());
  }

  public static AuthNetworkModule_ProvideAppVersionFactory create(Provider<Context> contextProvider) {
    return new AuthNetworkModule_ProvideAppVersionFactory(contextProvider);
  }

  public static String provideAppVersion(Context context) {
    return Preconditions.checkNotNull(AuthNetworkModule.provideAppVersion(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
