/*
 * Supplies an Android Vibrator to the Dagger graph. On each get() it asks the Context provider for
 * a Context and hands it to the module companion's providesVibrationService. The static create and
 * providesVibrationService methods let callers build the factory, or call the module method
 * directly, without going through the constructor.
 */
package com.nortafen.sdk.residential.dagger;

import android.content.Context;
import android.os.Vibrator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProtocolCallbackHandlerModule_Companion_ProvidesVibrationServiceFactory implements Factory<Vibrator> {
  private final ProtocolCallbackHandlerModule.Companion module;

  private final Provider<Context> contextProvider;

  public ProtocolCallbackHandlerModule_Companion_ProvidesVibrationServiceFactory(
      ProtocolCallbackHandlerModule.Companion module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public Vibrator get() {
    // No null check is applied here, so whatever the companion returns goes straight to the
    // caller, and nothing is cached between calls.
    return providesVibrationService(module, contextProvider.get());
  }

  public static ProtocolCallbackHandlerModule_Companion_ProvidesVibrationServiceFactory create(
      ProtocolCallbackHandlerModule.Companion module, Provider<Context> contextProvider) {
    return new ProtocolCallbackHandlerModule_Companion_ProvidesVibrationServiceFactory(
        module, contextProvider);
  }

  public static Vibrator providesVibrationService(
      ProtocolCallbackHandlerModule.Companion instance, Context context) {
    return instance.providesVibrationService(context);
  }
}
