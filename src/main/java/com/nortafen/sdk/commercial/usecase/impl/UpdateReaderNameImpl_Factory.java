/*
 * Supplies UpdateReaderNameImpl objects to Dagger, combining a Moshi instance, an AdminClient and
 * a ReaderSyncedDataSource. create stores the three providers without resolving them; each get()
 * call resolves all three and passes them to newInstance, which runs the constructor, so a new
 * UpdateReaderNameImpl results every time.
 */
package com.nortafen.sdk.commercial.usecase.impl;

import com.squareup.moshi.Moshi;
import com.nortafen.sdk.commercial.data.reader.ReaderSyncedDataSource;
import com.nortafen.sdk.commercial.network.admin.AdminClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UpdateReaderNameImpl_Factory implements Factory<UpdateReaderNameImpl> {
  private final Provider<Moshi> moshiProvider;

  private final Provider<AdminClient> adminClientProvider;

  private final Provider<ReaderSyncedDataSource> readerSyncedDataSourceProvider;

  public UpdateReaderNameImpl_Factory(
      Provider<Moshi> moshiProvider,
      Provider<AdminClient> adminClientProvider,
      Provider<ReaderSyncedDataSource> readerSyncedDataSourceProvider) {
    this.moshiProvider = moshiProvider;
    this.adminClientProvider = adminClientProvider;
    this.readerSyncedDataSourceProvider = readerSyncedDataSourceProvider;
  }

  @Override
  public UpdateReaderNameImpl get() {
    // Providers are resolved left to right, so the Moshi provider runs first; an exception from
    // any of them stops the build before the constructor is reached.
    return newInstance(
        moshiProvider.get(), adminClientProvider.get(), readerSyncedDataSourceProvider.get());
  }

  public static UpdateReaderNameImpl_Factory create(
      Provider<Moshi> moshiProvider,
      Provider<AdminClient> adminClientProvider,
      Provider<ReaderSyncedDataSource> readerSyncedDataSourceProvider) {
    return new UpdateReaderNameImpl_Factory(
        moshiProvider, adminClientProvider, readerSyncedDataSourceProvider);
  }

  public static UpdateReaderNameImpl newInstance(
      Moshi moshi, AdminClient adminClient, ReaderSyncedDataSource readerSyncedDataSource) {
    return new UpdateReaderNameImpl(moshi, adminClient, readerSyncedDataSource);
  }
}
