/*
 * Builds ReaderService instances from nine Providers, resolving every one and calling the
 * ReaderService constructor on each get call. The create method wraps a set of providers in a new
 * factory without resolving any of them. newInstance takes already-resolved values and forwards
 * them in the same fixed order. That order runs from Bluetooth and the protocol callback manager
 * through the mobile device, admin client, data store, synced reader source and database, and ends
 * with the AdvertisingService and the reader-name use case.
 */
package com.nortafen.sdk.commercial;

import com.nortafen.sdk.commercial.data.reader.ReaderSyncedDataSource;
import com.nortafen.sdk.commercial.model.Bluetooth;
import com.nortafen.sdk.commercial.model.UniKeyMobileDevice;
import com.nortafen.sdk.commercial.network.admin.AdminClient;
import com.nortafen.sdk.commercial.usecase.UpdateReaderName;
import com.nortafen.sdk.common.persistence.UniKeyDatabase;
import com.nortafen.sdk.residential.persistence.SdkDataStore;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReaderService_Factory implements Factory<ReaderService> {
  private final Provider<Bluetooth> bluetoothProvider;

  private final Provider<UniKeyProtocolCallbackManager> callbackManagerProvider;

  private final Provider<UniKeyMobileDevice> uniKeyMobileDeviceProvider;

  private final Provider<AdminClient> adminClientProvider;

  private final Provider<SdkDataStore> sdkDataStoreProvider;

  private final Provider<ReaderSyncedDataSource> readerSyncedDataSourceProvider;

  private final Provider<UniKeyDatabase> uniKeyDatabaseProvider;

  /**
   * Yields the AdvertisingService from this package, whose own constructor needs an
   * IBluetoothServiceClient.
   */
  private final Provider<AdvertisingService> advertisingServiceProvider;

  private final Provider<UpdateReaderName> updateReaderNameProvider;

  public ReaderService_Factory(Provider<Bluetooth> bluetoothProvider,
      Provider<UniKeyProtocolCallbackManager> callbackManagerProvider,
      Provider<UniKeyMobileDevice> uniKeyMobileDeviceProvider,
      Provider<AdminClient> adminClientProvider, Provider<SdkDataStore> sdkDataStoreProvider,
      Provider<ReaderSyncedDataSource> readerSyncedDataSourceProvider,
      Provider<UniKeyDatabase> uniKeyDatabaseProvider,
      Provider<AdvertisingService> advertisingServiceProvider,
      Provider<UpdateReaderName> updateReaderNameProvider) {
    this.bluetoothProvider = bluetoothProvider;
    this.callbackManagerProvider = callbackManagerProvider;
    this.uniKeyMobileDeviceProvider = uniKeyMobileDeviceProvider;
    this.adminClientProvider = adminClientProvider;
    this.sdkDataStoreProvider = sdkDataStoreProvider;
    this.readerSyncedDataSourceProvider = readerSyncedDataSourceProvider;
    this.uniKeyDatabaseProvider = uniKeyDatabaseProvider;
    this.advertisingServiceProvider = advertisingServiceProvider;
    this.updateReaderNameProvider = updateReaderNameProvider;
  }

  /**
   * Nothing is cached here, so repeated calls give a new ReaderService unless the caller scopes
   * the factory.
   */
  @Override
  public ReaderService get() {
    return newInstance(bluetoothProvider.get(), callbackManagerProvider.get(), uniKeyMobileDeviceProvider.get(), adminClientProvider.get(), sdkDataStoreProvider.get(), readerSyncedDataSourceProvider.get(), uniKeyDatabaseProvider.get(), advertisingServiceProvider.get(), updateReaderNameProvider.get());
  }

  /**
   * Only stores the providers; no dependency is created until get runs.
   */
  public static ReaderService_Factory create(Provider<Bluetooth> bluetoothProvider,
      Provider<UniKeyProtocolCallbackManager> callbackManagerProvider,
      Provider<UniKeyMobileDevice> uniKeyMobileDeviceProvider,
      Provider<AdminClient> adminClientProvider, Provider<SdkDataStore> sdkDataStoreProvider,
      Provider<ReaderSyncedDataSource> readerSyncedDataSourceProvider,
      Provider<UniKeyDatabase> uniKeyDatabaseProvider,
      Provider<AdvertisingService> advertisingServiceProvider,
      Provider<UpdateReaderName> updateReaderNameProvider) {
    return new ReaderService_Factory(bluetoothProvider, callbackManagerProvider, uniKeyMobileDeviceProvider, adminClientProvider, sdkDataStoreProvider, readerSyncedDataSourceProvider, uniKeyDatabaseProvider, advertisingServiceProvider, updateReaderNameProvider);
  }

  /**
   * Its parameter list must match the ReaderService constructor position by position, because the
   * values are forwarded without names.
   */
  public static ReaderService newInstance(Bluetooth bluetooth,
      UniKeyProtocolCallbackManager callbackManager, UniKeyMobileDevice uniKeyMobileDevice,
      AdminClient adminClient, SdkDataStore sdkDataStore, ReaderSyncedDataSource readerSyncedDataSource,
      UniKeyDatabase uniKeyDatabase, AdvertisingService advertisingService,
      UpdateReaderName updateReaderName) {
    return new ReaderService(bluetooth, callbackManager, uniKeyMobileDevice, adminClient, sdkDataStore, readerSyncedDataSource, uniKeyDatabase, advertisingService, updateReaderName);
  }
}
