/*
 * Builds RemoteLockServiceInteractor instances for Dagger by asking a single Provider for the
 * RpuCommandRequestUseCase and passing it to the constructor through newInstance. The static
 * create method wraps a provider in a new factory, while newInstance serves callers that already
 * hold the dependency.
 */
package com.nortafen.sdk.residential.hardware.impl;

import com.nortafen.sdk.residential.hardware.command.RpuCommandRequestUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RemoteLockServiceInteractor_Factory implements Factory<RemoteLockServiceInteractor> {
  private final Provider<RpuCommandRequestUseCase> rpuCommandRequestUseCaseProvider;

  public RemoteLockServiceInteractor_Factory(
      Provider<RpuCommandRequestUseCase> rpuCommandRequestUseCaseProvider) {
    this.rpuCommandRequestUseCaseProvider = rpuCommandRequestUseCaseProvider;
  }

  @Override
  public RemoteLockServiceInteractor get() {
    // The provider is queried on every call, so each interactor gets whatever instance that
    // provider's scope returns.
    return newInstance(rpuCommandRequestUseCaseProvider.get());
  }

  public static RemoteLockServiceInteractor_Factory create(
      Provider<RpuCommandRequestUseCase> rpuCommandRequestUseCaseProvider) {
    return new RemoteLockServiceInteractor_Factory(rpuCommandRequestUseCaseProvider);
  }

  public static RemoteLockServiceInteractor newInstance(
      RpuCommandRequestUseCase rpuCommandRequestUseCase) {
    return new RemoteLockServiceInteractor(rpuCommandRequestUseCase);
  }
}
