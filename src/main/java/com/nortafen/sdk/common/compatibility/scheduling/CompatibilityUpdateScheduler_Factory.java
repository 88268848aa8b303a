/*
 * Builds CompatibilityUpdateScheduler objects for a Dagger graph. It keeps three providers and
 * gives each one's value to the scheduler's constructor: a WorkManager, a Constraints and a
 * ListenableWorker subclass. create() only wraps the providers, and nothing is resolved until
 * get() runs.
 */
package com.nortafen.sdk.common.compatibility.scheduling;

import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CompatibilityUpdateScheduler_Factory implements Factory<CompatibilityUpdateScheduler> {
  private final Provider<WorkManager> workManagerProvider;

  private final Provider<Constraints> constraintsProvider;

  /**
   * Supplies a Class object rather than a worker instance, and the wildcard accepts any
   * ListenableWorker subclass.
   */
  private final Provider<Class<? extends ListenableWorker>> workerClassProvider;

  public CompatibilityUpdateScheduler_Factory(Provider<WorkManager> workManagerProvider,
      Provider<Constraints> constraintsProvider,
      Provider<Class<? extends ListenableWorker>> workerClassProvider) {
    this.workManagerProvider = workManagerProvider;
    this.constraintsProvider = constraintsProvider;
    this.workerClassProvider = workerClassProvider;
  }

  @Override
  public CompatibilityUpdateScheduler get() {
    // Every call asks all three providers again, so whether the scheduler shares a WorkManager or
    // Constraints with other objects depends on how those providers are scoped.
    return newInstance(workManagerProvider.get(), constraintsProvider.get(), workerClassProvider.get());
  }

  public static CompatibilityUpdateScheduler_Factory create(
      Provider<WorkManager> workManagerProvider, Provider<Constraints> constraintsProvider,
      Provider<Class<? extends ListenableWorker>> workerClassProvider) {
    return new CompatibilityUpdateScheduler_Factory(workManagerProvider, constraintsProvider, workerClassProvider);
  }

  public static CompatibilityUpdateScheduler newInstance(WorkManager workManager,
      Constraints constraints, Class<? extends ListenableWorker> workerClass) {
    return new CompatibilityUpdateScheduler(workManager, constraints, workerClass);
  }
}
