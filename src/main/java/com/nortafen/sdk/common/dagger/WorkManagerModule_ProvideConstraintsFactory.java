/*
 * Supplies WorkManager Constraints from the static WorkManagerModule.provideConstraints and
 * rejects a null result.
 */
package com.nortafen.sdk.common.dagger;

import androidx.work.Constraints;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class WorkManagerModule_ProvideConstraintsFactory implements Factory<Constraints> {
  /**
   * The factory holds no state, so one shared instance serves every create() call.
   */
  private static final WorkManagerModule_ProvideConstraintsFactory INSTANCE = new WorkManagerModule_ProvideConstraintsFactory();

  @Override
  public Constraints get() {
    return provideConstraints();
  }

  public static WorkManagerModule_ProvideConstraintsFactory create() {
    return INSTANCE;
  }

  public static Constraints provideConstraints() {
    return Preconditions.checkNotNull(WorkManagerModule.provideConstraints(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
