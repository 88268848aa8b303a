/*
 * Dagger factory that obtains SharedPreferences from CommonSDKModule for the Context its provider
 * gives. The Context is fetched on each get() rather than at construction, so the factory itself
 * holds no Context.
 */
package com.nortafen.sdk.common.dagger;

import android.content.Context;
import android.content.SharedPreferences;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CommonSDKModule_SharedPreferencesFactory implements Factory<SharedPreferences> {
  private final Provider<Context> contextProvider;

  public CommonSDKModule_SharedPreferencesFactory(
      Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferences get() {
    return sharedPreferences(contextProvider.get());
  }

  public static CommonSDKModule_SharedPreferencesFactory create(
      Provider<Context> contextProvider) {
    return new CommonSDKModule_SharedPreferencesFactory(contextProvider);
  }

  /**
   * A null from the module becomes a NullPointerException here, carrying the message shown.
   */
  public static SharedPreferences sharedPreferences(Context context) {
    return Preconditions.checkNotNull(CommonSDKModule.sharedPreferences(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
