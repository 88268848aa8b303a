/*
 * Supplies the ListenableWorker subclass chosen by
 * CommonCompatibilityModule.Companion.provideListenableWorkerClassName. It needs no providers,
 * only the companion instance as receiver, and throws if that method returns null.
 */
package com.nortafen.sdk.common.dagger;

import androidx.work.ListenableWorker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CommonCompatibilityModule_Companion_ProvideListenableWorkerClassNameFactory implements Factory<Class<? extends ListenableWorker>> {
  private final CommonCompatibilityModule.Companion module;

  public CommonCompatibilityModule_Companion_ProvideListenableWorkerClassNameFactory(
      CommonCompatibilityModule.Companion module) {
    this.module = module;
  }

  @Override
  public Class<? extends ListenableWorker> get() {
    // Delegates on every call, so the returned Class is whatever the companion method returns at
    // that moment.
    return provideListenableWorkerClassName(module);
  }

  public static CommonCompatibilityModule_Companion_ProvideListenableWorkerClassNameFactory create(
      CommonCompatibilityModule.Companion module) {
    return new CommonCompatibilityModule_Companion_ProvideListenableWorkerClassNameFactory(module);
  }

  public static Class<? extends ListenableWorker> provideListenableWorkerClassName(
      CommonCompatibilityModule.Companion instance) {
    // A null Class throws NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideListenableWorkerClassName(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
