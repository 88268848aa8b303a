/*
 * Provides UploadLockEventsScheduler objects. Each get() call resolves a WorkManager and a
 * Constraints value from their providers and passes them to the constructor through newInstance;
 * create() and newInstance() expose the same two paths as static methods.
 */
package com.nortafen.sdk.residential.network.scheduling;

import androidx.work.Constraints;
import androidx.work.WorkManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UploadLockEventsScheduler_Factory implements Factory<UploadLockEventsScheduler> {
  private final Provider<WorkManager> workManagerProvider;

  private final Provider<Constraints> constraintsProvider;

  public UploadLockEventsScheduler_Factory(Provider<WorkManager> workManagerProvider,
      Provider<Constraints> constraintsProvider) {
    this.workManagerProvider = workManagerProvider;
    this.constraintsProvider = constraintsProvider;
  }

  @Override
  public UploadLockEventsScheduler get() {
    // Both values are requested again on each call, so whether two schedulers share a WorkManager
    // depends only on how that provider is scoped.
    return newInstance(workManagerProvider.get(), constraintsProvider.get());
  }

  public static UploadLockEventsScheduler_Factory create(Provider<WorkManager> workManagerProvider,
      Provider<Constraints> constraintsProvider) {
    return new UploadLockEventsScheduler_Factory(workManagerProvider, constraintsProvider);
  }

  public static UploadLockEventsScheduler newInstance(WorkManager workManager,
      Constraints constraints) {
    return new UploadLockEventsScheduler(workManager, constraints);
  }
}
