/*
 * Dagger factory for an android.os.Handler with no inputs; create() returns one shared factory and
 * each get() asks CommonSDKModule.provideHandler again.
 */
package com.nortafen.sdk.common.dagger;

import android.os.Handler;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CommonSDKModule_ProvideHandlerFactory implements Factory<Handler> {
  @Override
  public Handler get() {
    return provideHandler();
  }

  public static CommonSDKModule_ProvideHandlerFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * A null Handler from the module is rejected here with a NullPointerException before any caller
   * sees it.
   */
  public static Handler provideHandler() {
    return Preconditions.checkNotNull(CommonSDKModule.provideHandler(), "Cannot return null from a non-@Nullable @Provides method");
  }

  private static final class InstanceHolder {
    private static final CommonSDKModule_ProvideHandlerFactory INSTANCE = new CommonSDKModule_ProvideHandlerFactory();
  }
}
