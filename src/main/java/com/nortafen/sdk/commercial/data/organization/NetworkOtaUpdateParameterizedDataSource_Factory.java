/*
 * A Dagger factory for the network source of software-update data: each get() takes an AdminClient
 * from its provider and builds a new NetworkOtaUpdateParameterizedDataSource around it.
 */
package com.nortafen.sdk.commercial.data.organization;

import com.nortafen.sdk.commercial.network.admin.AdminClient;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkOtaUpdateParameterizedDataSource_Factory implements Factory<NetworkOtaUpdateParameterizedDataSource> {
  private final Provider<AdminClient> adminClientProvider;

  public NetworkOtaUpdateParameterizedDataSource_Factory(
      Provider<AdminClient> adminClientProvider) {
    this.adminClientProvider = adminClientProvider;
  }

  @Override
  public NetworkOtaUpdateParameterizedDataSource get() {
    // The AdminClient is bound in ApiClientModule through provideOrganizationClient.
    return newInstance(adminClientProvider.get());
  }

  public static NetworkOtaUpdateParameterizedDataSource_Factory create(
      Provider<AdminClient> adminClientProvider) {
    return new NetworkOtaUpdateParameterizedDataSource_Factory(adminClientProvider);
  }

  public static NetworkOtaUpdateParameterizedDataSource newInstance(AdminClient adminClient) {
    return new NetworkOtaUpdateParameterizedDataSource(adminClient);
  }
}
