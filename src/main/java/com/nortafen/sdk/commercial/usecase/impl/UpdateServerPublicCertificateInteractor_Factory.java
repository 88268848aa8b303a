/*
 * Supplies UpdateServerPublicCertificateInteractor objects to Dagger from a ServerInfoClient
 * provider and a UniKeyCertificateStore provider. The providers are only stored by create or the
 * constructor and are resolved inside get(), which passes the two results to newInstance, so each
 * get() builds a new interactor.
 */
package com.nortafen.sdk.commercial.usecase.impl;

import com.nortafen.sdk.residential.network.authorization.ServerInfoClient;
import com.nortafen.sdk.residential.persistence.UniKeyCertificateStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UpdateServerPublicCertificateInteractor_Factory implements Factory<UpdateServerPublicCertificateInteractor> {
  /**
   * Neither provider is resolved at construction, so a dependency that cannot yet be built causes
   * no failure until get() runs.
   */
  private final Provider<ServerInfoClient> serverInfoClientProvider;

  private final Provider<UniKeyCertificateStore> uniKeyCertificateStoreProvider;

  public UpdateServerPublicCertificateInteractor_Factory(
      Provider<ServerInfoClient> serverInfoClientProvider,
      Provider<UniKeyCertificateStore> uniKeyCertificateStoreProvider) {
    this.serverInfoClientProvider = serverInfoClientProvider;
    this.uniKeyCertificateStoreProvider = uniKeyCertificateStoreProvider;
  }

  @Override
  public UpdateServerPublicCertificateInteractor get() {
    return newInstance(serverInfoClientProvider.get(), uniKeyCertificateStoreProvider.get());
  }

  public static UpdateServerPublicCertificateInteractor_Factory create(
      Provider<ServerInfoClient> serverInfoClientProvider,
      Provider<UniKeyCertificateStore> uniKeyCertificateStoreProvider) {
    return new UpdateServerPublicCertificateInteractor_Factory(serverInfoClientProvider, uniKeyCertificateStoreProvider);
  }

  /**
   * Builds an interactor from ready values with no provider lookup; get() uses this same path.
   */
  public static UpdateServerPublicCertificateInteractor newInstance(
      ServerInfoClient serverInfoClient, UniKeyCertificateStore uniKeyCertificateStore) {
    return new UpdateServerPublicCertificateInteractor(serverInfoClient, uniKeyCertificateStore);
  }
}
