/*
 * Builds SoftwareUpdateSyncedDataSource objects for Dagger around a source of software-update
 * responses keyed by a String. Each get() fetches that source from its provider and passes it to
 * newInstance, which calls the constructor.
 */
package com.nortafen.sdk.commercial.data.organization;

import com.nortafen.sdk.commercial.network.admin.values.GetSoftwareUpdateResponse;
import com.nortafen.sdk.common.sync.ParameterizedDataSource;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class SoftwareUpdateSyncedDataSource_Factory implements Factory<SoftwareUpdateSyncedDataSource> {
  /**
   * Under SyncedDataModule this yields NetworkOtaUpdateParameterizedDataSource, so update
   * responses come from the network only.
   */
  private final Provider<ParameterizedDataSource<GetSoftwareUpdateResponse, String>> getSoftwareUpdateResponsesDataSourceProvider;

  public SoftwareUpdateSyncedDataSource_Factory(
      Provider<ParameterizedDataSource<GetSoftwareUpdateResponse, String>> getSoftwareUpdateResponsesDataSourceProvider) {
    this.getSoftwareUpdateResponsesDataSourceProvider = getSoftwareUpdateResponsesDataSourceProvider;
  }

  @Override
  public SoftwareUpdateSyncedDataSource get() {
    // Each call builds a new SoftwareUpdateSyncedDataSource; the source it wraps may be a cached
    // one, because its binding is @Reusable.
    return newInstance(getSoftwareUpdateResponsesDataSourceProvider.get());
  }

  public static SoftwareUpdateSyncedDataSource_Factory create(
      Provider<ParameterizedDataSource<GetSoftwareUpdateResponse, String>> getSoftwareUpdateResponsesDataSourceProvider) {
    return new SoftwareUpdateSyncedDataSource_Factory(getSoftwareUpdateResponsesDataSourceProvider);
  }

  public static SoftwareUpdateSyncedDataSource newInstance(ParameterizedDataSource<GetSoftwareUpdateResponse, String> getSoftwareUpdateResponsesDataSource) {
    return new SoftwareUpdateSyncedDataSource(getSoftwareUpdateResponsesDataSource);
  }
}
