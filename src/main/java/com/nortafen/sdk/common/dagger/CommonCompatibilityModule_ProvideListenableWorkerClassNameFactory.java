/*
 * Returns the ListenableWorker class from the static
 * CommonCompatibilityModule.provideListenableWorkerClassName, failing on null. With no
 * dependencies, one shared stateless factory serves all callers.
 */
package com.nortafen.sdk.common.dagger;

import androidx.work.ListenableWorker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CommonCompatibilityModule_ProvideListenableWorkerClassNameFactory implements Factory<Class<? extends ListenableWorker>> {
  @Override
  public Class<? extends ListenableWorker> get() {
    return provideListenableWorkerClassName();
  }

  public static CommonCompatibilityModule_ProvideListenableWorkerClassNameFactory create() {
    // InstanceHolder is initialised by the JVM on first use, so the single factory is created
    // lazily and thread-safely.
    return InstanceHolder.INSTANCE;
  }

  public static Class<? extends ListenableWorker> provideListenableWorkerClassName() {
    // A null Class throws NullPointerException with this message.
    return Preconditions.checkNotNull(CommonCompatibilityModule.provideListenableWorkerClassName(), "Cannot return null from a non-@Nullable @Provides method");
  }

  private static final class InstanceHolder {
    private static final CommonCompatibilityModule_ProvideListenableWorkerClassNameFactory INSTANCE = new CommonCompatibilityModule_ProvideListenableWorkerClassNameFactory();
  }
}
