/*
 * Dagger factory that builds a CompositeWorkerFactory from the set of WorkerFactory instances
 * supplied by a provider. get() asks the provider for the set on each call and returns a new
 * CompositeWorkerFactory each time, with no caching. The static newInstance builds one directly
 * from a set the caller already holds.
 */
package com.nortafen.sdk.common.work;

import androidx.work.WorkerFactory;

import dagger.internal.Factory;

import java.util.Set;

import javax.inject.Provider;

public final class CompositeWorkerFactory_Factory
    implements Factory<CompositeWorkerFactory> {
  private final Provider<Set<WorkerFactory>> workerFactoriesProvider;

  public CompositeWorkerFactory_Factory(
      Provider<Set<WorkerFactory>> workerFactoriesProvider) {
    this.workerFactoriesProvider = workerFactoriesProvider;
  }

  @Override
  public CompositeWorkerFactory get() {
    return newInstance(workerFactoriesProvider.get());
  }

  public static CompositeWorkerFactory_Factory create(
      Provider<Set<WorkerFactory>> workerFactoriesProvider) {
    return new CompositeWorkerFactory_Factory(workerFactoriesProvider);
  }

  public static CompositeWorkerFactory newInstance(
      Set<WorkerFactory> workerFactories) {
    return new CompositeWorkerFactory(workerFactories);
  }
}
