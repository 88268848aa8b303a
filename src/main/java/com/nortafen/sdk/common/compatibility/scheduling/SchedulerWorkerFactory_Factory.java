/*
 * Builds SchedulerWorkerFactory objects for a Dagger graph. On each get() it takes a DeviceModel
 * and an UpdateDeviceCompatibilityUseCase from its two providers and passes them, in that order,
 * to the constructor through newInstance. create() stores the providers without resolving them, so
 * failures in either dependency show up only at get().
 */
package com.nortafen.sdk.common.compatibility.scheduling;

import com.nortafen.sdk.common.compatibility.model.DeviceModel;
import com.nortafen.sdk.common.compatibility.usecase.UpdateDeviceCompatibilityUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SchedulerWorkerFactory_Factory implements Factory<SchedulerWorkerFactory> {
  private final Provider<DeviceModel> deviceModelProvider;

  private final Provider<UpdateDeviceCompatibilityUseCase> updateCompatibilityUseCaseProvider;

  public SchedulerWorkerFactory_Factory(Provider<DeviceModel> deviceModelProvider,
      Provider<UpdateDeviceCompatibilityUseCase> updateCompatibilityUseCaseProvider) {
    this.deviceModelProvider = deviceModelProvider;
    this.updateCompatibilityUseCaseProvider = updateCompatibilityUseCaseProvider;
  }

  @Override
  public SchedulerWorkerFactory get() {
    // Both providers are called on every get(), so two calls may yield workers' factories that
    // share or differ in their model and use case, depending on provider scoping.
    return newInstance(deviceModelProvider.get(), updateCompatibilityUseCaseProvider.get());
  }

  public static SchedulerWorkerFactory_Factory create(
      Provider<DeviceModel> deviceModelProvider,
      Provider<UpdateDeviceCompatibilityUseCase> updateCompatibilityUseCaseProvider) {
    return new SchedulerWorkerFactory_Factory(deviceModelProvider, updateCompatibilityUseCaseProvider);
  }

  public static SchedulerWorkerFactory newInstance(DeviceModel deviceModel,
      UpdateDeviceCompatibilityUseCase updateCompatibilityUseCase) {
    return new SchedulerWorkerFactory(deviceModel, updateCompatibilityUseCase);
  }
}
