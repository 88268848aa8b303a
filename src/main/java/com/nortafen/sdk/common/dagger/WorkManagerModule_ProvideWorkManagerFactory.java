/*
 * Supplies a WorkManager by passing a Context and a WorkerFactory from their providers to the
 * static WorkManagerModule.provideWorkManager. It keeps no module instance, unlike the
 * companion-based factory.
 */
package com.nortafen.sdk.common.dagger;

import android.content.Context;

import androidx.work.WorkManager;
import androidx.work.WorkerFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class WorkManagerModule_ProvideWorkManagerFactory implements Factory<WorkManager> {
  private final Provider<Context> contextProvider;

  private final Provider<WorkerFactory> workerFactoryProvider;

  public WorkManagerModule_ProvideWorkManagerFactory(Provider<Context> contextProvider,
      Provider<WorkerFactory> workerFactoryProvider) {
    this.contextProvider = contextProvider;
    this.workerFactoryProvider = workerFactoryProvider;
  }

  @Override
  public WorkManager get() {
    // Both dependencies are fetched from their providers on every call, and the Context is fetched
    // first.
    return provideWorkManager(contextProvider.get(), workerFactoryProvider.get());
  }

  public static WorkManagerModule_ProvideWorkManagerFactory create(
      Provider<Context> contextProvider, Provider<WorkerFactory> workerFactoryProvider) {
    return new WorkManagerModule_ProvideWorkManagerFactory(contextProvider, workerFactoryProvider);
  }

  public static WorkManager provideWorkManager(Context context, WorkerFactory factory) {
    // The module's result is checked for null, and a null becomes a NullPointerException with this
    // message.
    return Preconditions.checkNotNull(WorkManagerModule.provideWorkManager(context, factory), "Cannot return null from a non-@Nullable @Provides method");
  }
}
