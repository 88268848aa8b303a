/*
 * Supplies WorkManager Constraints by calling provideConstraints on a stored companion module
 * instance, and it rejects a null result with a NullPointerException.
 */
package com.nortafen.sdk.common.dagger;

import androidx.work.Constraints;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class WorkManagerModule_Companion_ProvideConstraintsFactory implements Factory<Constraints> {
  /**
   * The constraints come from an instance method, so the factory must keep the companion object it
   * was created with.
   */
  private final WorkManagerModule.Companion module;

  public WorkManagerModule_Companion_ProvideConstraintsFactory(WorkManagerModule.Companion module) {
    this.module = module;
  }

  @Override
  public Constraints get() {
    return provideConstraints(module);
  }

  public static WorkManagerModule_Companion_ProvideConstraintsFactory create(
      WorkManagerModule.Companion module) {
    return new WorkManagerModule_Companion_ProvideConstraintsFactory(module);
  }

  public static Constraints provideConstraints(WorkManagerModule.Companion $this) {
    return Preconditions.checkNotNull($this.provideConstraints(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
