/*
 * Supplies a WorkManager by handing a Context and a WorkerFactory, both taken from providers, to
 * the companion module's provideWorkManager. The module instance and both providers are fixed at
 * construction.
 */
package com.nortafen.sdk.common.dagger;

import android.content.Context;

import androidx.work.WorkManager;
import androidx.work.WorkerFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class WorkManagerModule_Companion_ProvideWorkManagerFactory implements Factory<WorkManager> {
  private final WorkManagerModule.Companion module;

  private final Provider<Context> contextProvider;

  private final Provider<WorkerFactory> workerFactoryProvider;

  public WorkManagerModule_Companion_ProvideWorkManagerFactory(WorkManagerModule.Companion module,
      Provider<Context> contextProvider, Provider<WorkerFactory> workerFactoryProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.workerFactoryProvider = workerFactoryProvider;
  }

  @Override
  public WorkManager get() {
    // The Context is resolved before the WorkerFactory, and both are fetched again on each get().
    return provideWorkManager(module, contextProvider.get(), workerFactoryProvider.get());
  }

  public static WorkManagerModule_Companion_ProvideWorkManagerFactory create(
      WorkManagerModule.Companion module, Provider<Context> contextProvider,
      Provider<WorkerFactory> workerFactoryProvider) {
    return new WorkManagerModule_Companion_ProvideWorkManagerFactory(module, contextProvider, workerFactoryProvider);
  }

  public static WorkManager provideWorkManager(WorkManagerModule.Companion $this, Context context,
      WorkerFactory factory) {
    // A null WorkManager from the module is turned into a NullPointerException here, so injection
    // sites never receive null.
    return Preconditions.checkNotNull($this.provideWorkManager(context, factory), "Cannot return null from a non-@Nullable @Provides method");
  }
}
