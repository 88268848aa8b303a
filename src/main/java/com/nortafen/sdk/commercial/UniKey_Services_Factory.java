/*
 * Builds UniKey.Services, the holder of the five SDK services that UniKey.initialize reads, from
 * one javax.inject Provider per service. The providers are stored once at construction. Each get()
 * call asks every provider for its current instance and passes the five values through newInstance
 * to the package-private Services constructor. Whether repeated calls share service objects
 * therefore depends entirely on what the providers return.
 */
package com.nortafen.sdk.commercial;

import com.nortafen.sdk.common.persistence.UniKeyDatabase;
import com.nortafen.sdk.service.CompatibilityService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UniKey_Services_Factory implements Factory<UniKey.Services> {
  private final Provider<DeviceCredentialService> deviceCredentialServiceProvider;

  private final Provider<ReaderService> readerServiceProvider;

  private final Provider<AdvertisingService> advertisingServiceProvider;

  private final Provider<UniKeyDatabase> unikeyDatabaseProvider;

  private final Provider<CompatibilityService> compatibilityServiceProvider;

  public UniKey_Services_Factory(
      Provider<DeviceCredentialService> deviceCredentialServiceProvider,
      Provider<ReaderService> readerServiceProvider,
      Provider<AdvertisingService> advertisingServiceProvider,
      Provider<UniKeyDatabase> unikeyDatabaseProvider,
      Provider<CompatibilityService> compatibilityServiceProvider) {
    this.deviceCredentialServiceProvider = deviceCredentialServiceProvider;
    this.readerServiceProvider = readerServiceProvider;
    this.advertisingServiceProvider = advertisingServiceProvider;
    this.unikeyDatabaseProvider = unikeyDatabaseProvider;
    this.compatibilityServiceProvider = compatibilityServiceProvider;
  }

  /**
   * Static alternative to the constructor, taking the same arguments in the same order; it stores
   * the providers and creates no services yet.
   */
  public static UniKey_Services_Factory create(
      Provider<DeviceCredentialService> deviceCredentialServiceProvider,
      Provider<ReaderService> readerServiceProvider,
      Provider<AdvertisingService> advertisingServiceProvider,
      Provider<UniKeyDatabase> unikeyDatabaseProvider,
      Provider<CompatibilityService> compatibilityServiceProvider) {
    return new UniKey_Services_Factory(deviceCredentialServiceProvider, readerServiceProvider, advertisingServiceProvider, unikeyDatabaseProvider, compatibilityServiceProvider);
  }

  /**
   * Lets a caller that already holds the five services build a Services directly, without
   * providers; the arguments map one-to-one onto the Services constructor.
   */
  public static UniKey.Services newInstance(DeviceCredentialService deviceCredentialService,
      ReaderService readerService, AdvertisingService advertisingService,
      UniKeyDatabase unikeyDatabase, CompatibilityService compatibilityService) {
    return new UniKey.Services(deviceCredentialService, readerService, advertisingService, unikeyDatabase, compatibilityService);
  }

  @Override
  public UniKey.Services get() {
    // Java evaluates arguments left to right, so the providers are queried in parameter order on
    // every call, starting with the device credential service.
    return newInstance(deviceCredentialServiceProvider.get(), readerServiceProvider.get(), advertisingServiceProvider.get(), unikeyDatabaseProvider.get(), compatibilityServiceProvider.get());
  }
}
