/*
 * A Dagger factory that wraps an AdminClient from its provider in a new NetworkReaderDataStore on
 * each get(); SyncedDataModule exposes this class as the ReaderDataStore named "network".
 */
package com.nortafen.sdk.commercial.data.reader;

import com.nortafen.sdk.commercial.network.admin.AdminClient;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkReaderDataStore_Factory implements Factory<NetworkReaderDataStore> {
  private final Provider<AdminClient> adminClientProvider;

  public NetworkReaderDataStore_Factory(
      Provider<AdminClient> adminClientProvider) {
    this.adminClientProvider = adminClientProvider;
  }

  @Override
  public NetworkReaderDataStore get() {
    return newInstance(adminClientProvider.get());
  }

  public static NetworkReaderDataStore_Factory create(
      Provider<AdminClient> adminClientProvider) {
    return new NetworkReaderDataStore_Factory(adminClientProvider);
  }

  public static NetworkReaderDataStore newInstance(AdminClient adminClient) {
    return new NetworkReaderDataStore(adminClient);
  }
}
